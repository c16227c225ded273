/*
 * Checked exception that carries only a message; SecureStorageManager throws it when init fails.
 */
package com.gardatix.secure_storage;

public class SecureStorageLibraryNotFoundException extends Exception {
    public SecureStorageLibraryNotFoundException(String message) {
        super(message);
    }
}
