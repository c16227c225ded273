/*
 * Implements the storage interface by passing each call to the static SecureStorageWrapper along
 * with the held Context, whose package name scopes the stored values. init probes the native
 * library with one read. write and delete throw an exception named after any non-success status,
 * while read returns the wrapper's result as is.
 */
package com.gardatix.secure_storage;

import android.content.Context;

import com.gardatix.securestorage.SecureStorageStatus;
import com.gardatix.securestorage.SecureStorageWrapper;

public class SecureStorageManager implements SecureStorageClientInterface {
    private Context mContext;
    public SecureStorageManager(Context context){
        mContext = context;
    }

    @Override
    public void init() throws SecureStorageLibraryNotFoundException {
        try {
            // The value read is discarded; init fails only when the native library is missing,
            // which surfaces as UnsatisfiedLinkError.
            read("Test");
        }catch (UnsatisfiedLinkError error){
            throw new SecureStorageLibraryNotFoundException("SecureStore Library not found on device");
        }
    }

    @Override
    public String read(String key) {
        return SecureStorageWrapper.read(mContext, key);
    }

    @Override
    public void write(String key, String value) throws SecureStorageException {
        SecureStorageStatus status = SecureStorageWrapper.write(mContext, key, value);
        if(status != SecureStorageStatus.SS_SUCCESS){
            throw new SecureStorageException(status.name());
        }
    }

    @Override
    public void delete(String key) throws SecureStorageException {
        SecureStorageStatus status = SecureStorageWrapper.delete(mContext, key);
        if(status != SecureStorageStatus.SS_SUCCESS){
            throw new SecureStorageException(status.name());
        }
    }


}
