package com.gardatix.cresstoreredis;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Java handle around one native cresstore client. Instances are tracked in a static list capped at
 * MAX_INSTANCE_AMOUNT, and every call fails once the pointer is cleared.
 */
public class CresStoreWrapper {
    private static final String TAG = CresStoreWrapper.class.getSimpleName();
    static {
        System.loadLibrary("CresStoreJNI");
    }

    // maximum number of client instances that may exist at once
    public static final int MAX_INSTANCE_AMOUNT = 4;
    /**
     * Created lazily by createInstance. Access is not synchronized, so concurrent creation or
     * disposal can race.
     */
    private static ArrayList<CresStoreWrapper> cresStores = null;

    /**
     * Native client handle. It is null after a successful dispose, and every public method checks
     * it before calling native code.
     */
    private Long cresStorePointer = null;

    /**
     * Mirrors the last value the native side accepted. It is only updated on success.
     */
    private boolean ignoreOwnSets = false;

    static public int getSize() {
        return cresStores != null ? cresStores.size() : 0;
    }


    /**
     * Private so that creation goes through createInstance, which enforces the instance limit and
     * registers the client.
     */
    private CresStoreWrapper() throws CresStoreException{
        cresStorePointer = cresstoreCreate();
        if (cresStorePointer == 0) {
            Log.e(TAG, "FAILED TO CREATE CRESSTORE CLIENT! VERY BAD");
            throw new CresStoreException("Failed to create cresstore client");
        }
    }

    /**
     * Releases the native client if the caller never called dispose. Because dispose returns early
     * once the pointer is null, running it twice is harmless.
     */
    @Override
    protected void finalize() throws Throwable {
        dispose();
        super.finalize();
    }
    /**
     * Dispose cresstore pointer and remove current instance
     */
    public void dispose() {
        // Already disposed or never created, so there is nothing to release.
        if (cresStorePointer == null) return;

        // remove from list
        if (cresStores != null) {
            Iterator<CresStoreWrapper> i = cresStores.iterator();
            while (i.hasNext()) {
                CresStoreWrapper csw = i.next();
                // Compares boxed Long references, not values. A match depends on both fields
                // holding the same Long object.
                if (csw.cresStorePointer == this.cresStorePointer) {
                    Log.d(TAG, "successfully removed object");
                    i.remove();
                    break;
                }
            }
        }

        // If destroy fails, the pointer is kept but the entry is already gone from the list, so
        // the instance no longer counts toward the limit.
        int res = cresstoreDestroy(cresStorePointer);
        if (res == CresStoreResult.CRESSTORE_SUCCESS.getValue()) {
            cresStorePointer = null;
        } else {
            Log.e(TAG, "cresstore_destroy failed with error code: " + res);
        }

    }

    /**
     * Sets a value in cresstore through the native client
     * @param redisKey
     * @param json
     * @return operation result
     */

    public CresStoreResult set(String redisKey, boolean json) {
        if (cresStorePointer == null) {
            Log.e(TAG,
                    "current object is disposed or failed to be created, please recreate new object");
            return CresStoreResult.CRESSTORE_FAILURE_NULL_OBJECT;
        }
        // Native codes that are not listed become CRESSTORE_FAILURE_UNSPECIFIED.
        return CresStoreResult.getEnum(setCall(cresStorePointer, redisKey, json));
    }

    /**
     * Method that maps to cresstore GET method
     * @param useJSON true if json is requested false if string is requested
     * @param redisKey
     * @return value read from cresstore
     * @throws CresStoreException if the object is disposed or no value was returned
     */
    public String get(boolean useJSON, String redisKey) throws CresStoreException{
        if (cresStorePointer == null) {
            Log.e(TAG,
                    "current object is disposed or failed to be created, please recreate new object. Returning null.");
            throw new CresStoreException("Failed to get results");
        }

        String currentRedisValue = getCall(cresStorePointer, useJSON, redisKey);
        // Native code signals a missing or failed read with null. This is turned into an exception
        // so callers never receive null.
        if(currentRedisValue == null){
            throw new CresStoreException("Failed to get results");
        }
        return currentRedisValue;
    }

    /**
     * Subscribe method using Crestore's subscribe method
     * @param redisKey
     * @param clientCallback callback notified about updates and errors
     * @return operation result
     */
    public CresStoreResult subscribeCallback(String redisKey, CresStoreClientCallback clientCallback) {
        if(cresStorePointer == null){
            Log.e(TAG,
                    "current object is disposed or failed to be created, please recreate new object");
            return CresStoreResult.CRESSTORE_FAILURE_NULL_OBJECT;
        }
        return CresStoreResult.getEnum(subscribeCall(cresStorePointer, redisKey, clientCallback));
    }

    /**
     * Unsubscribes the given key from cresstore client and returns whether operation was
     * successful
     * @param redisKey
     * @return operation result
     */
    public CresStoreResult unsubscribe(String redisKey) {
        if(cresStorePointer == null){
            Log.e(TAG,
                    "current object is disposed or failed to be created, please recreate new object");
            return  CresStoreResult.CRESSTORE_FAILURE_NULL_OBJECT;
        }
        return CresStoreResult.getEnum(unsubscribeCall(cresStorePointer, redisKey));
    }

    /**
     * sets whether to ignore own sets or not
     * @param value
     * @return operation result
     */
    public CresStoreResult setIgnoreOwnSets(boolean value) {
        if(cresStorePointer == null){
            Log.e(TAG,
                    "current object is disposed or failed to be created, please recreate new object");
            return  CresStoreResult.CRESSTORE_FAILURE_NULL_OBJECT;
        }
        // The cached flag changes only when the native call reports success, so getIgnoreOwnSets
        // reflects confirmed state.
        CresStoreResult result = CresStoreResult.getEnum(ignoreOwnSetsCall(cresStorePointer, value));
        if(result == CresStoreResult.CRESSTORE_SUCCESS) {
            ignoreOwnSets = value;
        }
        return result;
    }

    public boolean getIgnoreOwnSets() {
        return ignoreOwnSets;
    }

    /**
     * Creates instance of CresStoreWrapper after checking to make sure it won't fail
     * @return new instance
     * @throws CresStoreException
     */
    public static CresStoreWrapper createInstance() throws CresStoreException {
        // Capacity hint only; the limit is enforced by the size check below.
        if (cresStores == null) {
            cresStores = new ArrayList<>(MAX_INSTANCE_AMOUNT);
        }

        //check if max amount of clients are created
        if (cresStores.size() >= MAX_INSTANCE_AMOUNT) {
            throw new CresStoreException("Can not create new client. Please dispose instance, max limit of clients reached");
        }

        // Retries construction every 500 ms, giving up when the counter reaches 20, which is about
        // 10 seconds in total.
        int i = 0;
        CresStoreWrapper csw = null;
        while (csw == null) {
            try {
                csw = new CresStoreWrapper();
            } catch (CresStoreException e) {
                Log.e(TAG, "Failed to create cresstore pointer, tried: " + (i + 1), e);
                try {
                    // Interrupts are swallowed, so a thread that is interrupted keeps retrying.
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    //ignore
                }
            }
            // check how many times connecting to server has been attempted.
            if (csw == null && ++i >= 20) {
                throw new CresStoreException("Failed to connect to server, Please check server");
            }
        }

        //reject a null pointer or a client that is already in the list
        if (csw.cresStorePointer == 0 || cresStores.contains(csw)) {
            throw new CresStoreException("Failed to connect to server, Please wait and try again");
        }

        // Only clients that were created and are not duplicates are counted toward
        // MAX_INSTANCE_AMOUNT.
        cresStores.add(csw);
        return csw;
    }



    /**
     * Comparison function that compares current cresStorePointer with given instances cresStorePointer
     *
     * @param obj
     * @return true if obj is a CresStoreWrapper holding the same cresStorePointer
     */
    @Override
    public boolean equals(Object obj) {
        // This also rejects null.
        if (!(obj instanceof CresStoreWrapper)) {
            return false;
        }

        // Reference comparison of boxed Long values, consistent with the check in dispose.
        return ((CresStoreWrapper) obj).cresStorePointer == cresStorePointer;
    }


    /**********************************************
     *
     * JNI Methods
     *
     **********************************************/
    /**
     * creates native cresstore pointer
     * @return pointer to cresstore instance
     */
    private native long cresstoreCreate();

    /**
     * destroys cresstore pointer
     * @param cresstorePointer
     * @return CresStoreResult value
     */
    private native int cresstoreDestroy(long cresstorePointer);

    /**
     * serves as middleman between GET methods, calls the get from cresstore
     * @param cresstorePointer
     * @param useJSON true if json is requested false if string is requested
     * @param redisKey
     * @return get value from cresstore
     */
    private native String getCall(long cresstorePointer, boolean useJSON, String redisKey);

    /**
     * serves as middleman between set methods, writes into cresstore and returns result
     * @param cresstorePointer
     * @param redisKey
     * @param b json boolean to set
     * @return operation result
     */
    private native int setCall(long cresstorePointer, String redisKey, boolean b);

    /**
     * serves as middleman between subscribe methods, subscribes to redis event
     * @param cresstorePointer
     * @param redisKey
     * @param clientCallback callback to be called according to redis value
     * @return operation result
     */
    private native int subscribeCall(long cresstorePointer, String redisKey, CresStoreClientCallback clientCallback);

    /**
     * unsubscribes subscribed redis value.
     * @param cresstorePointer
     * @param redisKey
     * @return operation result
     */
    private native int unsubscribeCall(long cresstorePointer, String redisKey);

    /**
     * Tells the native client whether to suppress notifications caused by this client's own sets.
     * Returns a CresStoreResult code.
     */
    private native int ignoreOwnSetsCall(long cresstorePointer, boolean value);
}
