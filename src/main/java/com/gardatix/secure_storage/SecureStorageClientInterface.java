/*
 * Key-value store contract where read returns a string and write and delete report failure by
 * exception.
 */
package com.gardatix.secure_storage;

public interface SecureStorageClientInterface {
    public void init() throws SecureStorageLibraryNotFoundException;
    public String read(String key);
    public void write(String key, String value) throws SecureStorageException;
    public void delete(String key) throws SecureStorageException;
}
