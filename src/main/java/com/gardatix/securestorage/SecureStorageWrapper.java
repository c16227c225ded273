package com.gardatix.securestorage;

import android.content.Context;
import android.util.Log;

/**
 * Static bridge to the native secure storage library, which is loaded once when the class
 * initializes.
 */
public class SecureStorageWrapper {
    private static final String TAG = SecureStorageWrapper.class.getSimpleName();
    static {
        System.loadLibrary("SecureStorageJNI");
    }

    private SecureStorageWrapper(){}


    /**
     * reads by tag for the calling package, returns empty string for an invalid tag
     * @param context
     * @param tag
     * @return stored contents
     */
    public static String read(Context context, String tag) {
        // The tag is used as a file name, so a tag with path or special characters yields an empty
        // string instead of reaching native code.
        if(!isValidFileName(tag)) {
            Log.e(TAG, "Invalid tag, needs to be a valid filename, not reading, returning empty string");
            return "";
        }
        return readApkCall(context.getApplicationInfo().packageName, tag);
    }

    /**
     * reads by tag, returns contents in given tag and returns empty string for an invalid tag
     * @param tag
     * @return stored contents
     */
    @Deprecated
    public static String read(String tag) {
        if(!isValidFileName(tag)) {
            Log.e(TAG, "Invalid tag, needs to be a valid filename, not reading, returning empty string");
            return "";
        }
        return readCall(tag);
    }

    /**
     * writes contents by tag for the calling package
     * @param context
     * @param tag
     * @param contents
     * @return operation status
     */
    public static SecureStorageStatus write(Context context,String tag, String contents) {
        // An invalid tag is reported as SS_WRITEERROR without calling native code.
        if(!isValidFileName(tag)) {
            Log.e(TAG, "Invalid tag, needs to be a valid filename");
            return SecureStorageStatus.SS_WRITEERROR;
        }
        return SecureStorageStatus.getEnum(writeApkCall(context.getApplicationInfo().packageName,tag,contents));
    }

    /**
     * Writes contents by tag
     * @param tag
     * @param contents
     * @return operation status
     */
    @Deprecated
    public static SecureStorageStatus write(String tag, String contents) {
        if(!isValidFileName(tag)) {
            Log.e(TAG, "Invalid tag, needs to be a valid filename");
            return SecureStorageStatus.SS_WRITEERROR;
        }
        return SecureStorageStatus.getEnum(writeCall(tag,contents));
    }

    /**
     * deletes by tag for the calling package
     * @param context
     * @param tag
     * @return operation status
     */
    public static SecureStorageStatus delete(Context context,String tag) {
        // An invalid tag is reported as SS_WRITEERROR without calling native code, as in write.
        if(!isValidFileName(tag)) {
            Log.e(TAG, "Invalid tag, needs to be a valid filename, not deleting");
            return SecureStorageStatus.SS_WRITEERROR;
        }
        return SecureStorageStatus.getEnum(deleteApkCall(context.getApplicationInfo().packageName, tag));
    }

    /**
     * deletes by tag
     * @param tag
     * @return operation status
     */
    @Deprecated
    public static SecureStorageStatus delete(String tag) {
        if(!isValidFileName(tag)) {
            Log.e(TAG, "Invalid tag, needs to be a valid filename, not deleting");
            return SecureStorageStatus.SS_WRITEERROR;
        }
        return SecureStorageStatus.getEnum(deleteCall(tag));
    }

    /**
     * checks the provided name for any applicable delimiters
     * @param name name to check
     * @return false if there are delimiters or true if there aren't
     */
    private static boolean isValidFileName(String name) {
        // "." is rejected as well, so tags cannot carry extensions or be "..".
        String[] delimiters = { ".", "/", "\n", "\r", "\t", "\0", "\f", "`", "?", "*",  "\\", "<", ">", "|", "\"", ":"};

        for(String delimiter :  delimiters) {
            if(name.contains(delimiter)) return false;
        }
        return true;
    }

    /**********************************************
     *
     * JNI Methods
     *
     **********************************************/


    public static native String readApkCall(String apkName, String tag);

    public static native String readCall(String tag);

    private static native int writeApkCall(String apkName,String tag, String contents);

    private static native int writeCall(String tag, String contents);

    private static native int deleteApkCall(String apkName, String tag);

    private static native int deleteCall(String tag);

}
