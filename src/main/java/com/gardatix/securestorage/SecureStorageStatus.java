package com.gardatix.securestorage;

/**
 * Status returned by the native secure storage library: code 0 is SS_SUCCESS and code -1
 * SS_WRITEERROR.
 */
public enum SecureStorageStatus {
    /**
     * getEnum maps codes by value, not by position, so reordering these constants leaves decoding
     * unchanged.
     */
    SS_SUCCESS,
    SS_WRITEERROR;

    /**
     * Maps a native return code back to its constant. Any code not listed is a write error.
     */
    public static SecureStorageStatus getEnum(int value) {
        switch (value) {
            case 0:
                return SS_SUCCESS;
            // -1 falls through to default, so it and every unlisted code give SS_WRITEERROR.
            case -1:
            default:
                return SS_WRITEERROR;
        }
    }
}
