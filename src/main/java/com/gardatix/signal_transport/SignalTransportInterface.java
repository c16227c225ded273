/*
 * Contract for reading, sending and listening to named signals, with access to the store, secure
 * storage and the library version.
 */
package com.gardatix.signal_transport;

import com.gardatix.cresstoreredis.CresStoreException;

import java.util.List;

public interface SignalTransportInterface {

    String getCresstoreFromSignalPath(String signalPath) throws CresStoreException;

    /**
     * The typed getters declare UnsetPropertyException, a checked exception that callers must
     * handle.
     */
    int getIntegerSignal(String signalName) throws UnsetPropertyException;

    String getStringSignal(String signalName) throws UnsetPropertyException;

    boolean getBooleanSignal(String signalName) throws UnsetPropertyException;

    void registerSignalListener(List<String> signalNames, SignalListenerInterface listener);

    void registerSignalListenerToAllSignals(SignalListenerInterface listener);

    void unregisterSignalListener(List<String> signalNames, SignalListenerInterface listener);

    void generateLogs();

    void enableLogging(boolean enabled);

    void pulseSignal(String signalName);

    /**
     * The send overloads take an int, String or boolean value by signal name and return a boolean.
     * The module above uses booleans for LED switches and ints for brightness.
     */
    boolean sendSignal(String signalName, int value);

    boolean sendSignal(String signalName, String value);

    boolean sendSignal(String signalName, boolean value);

    SignalMappingValueObject getSignalInfo(String signalName);

    public boolean publishCresStore(String json);

    public String getCresStoreSignal(String cresstoreSignal) throws CresStoreException;

    public String getSecureStoreSignal(String key);

    public String getSignalTransportVersion();
}
