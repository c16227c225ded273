/*
 * Checked exception that carries only a message, such as a failed status name.
 */
package com.gardatix.secure_storage;

public class SecureStorageException extends Exception {
    public SecureStorageException(String message) {
        super(message);
    }
}
