/*
 * Interface for receiving either a new value as a string or an error signal.
 */
package com.gardatix.cresstoreredis;

public interface CresStoreClientCallback{
    public void update(String newValue);
    public void onError();
}
