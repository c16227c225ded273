/*
 * Client contract for a JSON signal store. A caller sets a handler for pushed updates and calls
 * init first. It can then subscribe by filter, read, write raw JSON, or send one named signal over
 * a chosen CresStoreInterfaceType transport. Most operations report failure as CresStoreException.
 */
package com.gardatix.cresstore;

import com.gardatix.cresstoreredis.CresStoreException;

public interface CresStoreClientInterface {

    public void setCresStoreHandler(CresStoreHandlerInterface handler);
    
    public void init() throws CresStoreLibraryNotFoundException;

    public void subscribe(String filter) throws CresStoreException;

    public void unsubscribe(String filter) throws CresStoreException;

    public void set(String JSON) throws CresStoreException;

    public String get(String filter, boolean isCacheGet) throws CresStoreException;

    /**
     * In the shown implementation, the signal is a slash-separated path that is nested into a JSON
     * filter.
     */
    public String getSignal(String signal, boolean isCacheGet) throws CresStoreException;
    
    public void getDeviceInterfaceSignal(String signal) throws CresStoreException;

    public void sendSignal(String signal, String value, CresStoreInterfaceType transportType) throws CresStoreException;
    
    public void sendSignal(String signal, int value, CresStoreInterfaceType transportType) throws CresStoreException;
    
    public void sendSignal(String signal, boolean value, CresStoreInterfaceType transportType) throws CresStoreException;

    public void enableLogging(boolean isLoggingEnabled);
}
