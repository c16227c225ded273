/*
 * Checked exception that carries only a message, with no cause or code.
 */
package com.gardatix.cresstoreredis;

public class CresStoreException extends Exception{
    public CresStoreException(String message){
        super(message);
    }
}
