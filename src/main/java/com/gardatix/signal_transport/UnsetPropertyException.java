/*
 * Checked exception carrying only a message, declared by the typed signal getters.
 */
package com.gardatix.signal_transport;

public class UnsetPropertyException extends Exception {
    public UnsetPropertyException(String message) {
        super(message);
    }
}
