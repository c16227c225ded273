package com.gardatix.signal_transport;

/**
 * Receives the changes of the signals it is registered for; SignalTransport calls it from the
 * thread that delivered the change.
 */
public interface SignalListenerInterface {
    void handleBooleanSignalChange(String signalName, boolean value);

    void handleIntegerSignalChange(String signalName, int value);

    void handleStringSignalChange(String signalName, String value);

    /**
     * event is the hardkey event number as received; "H 9 2" arrives as event 2.
     */
    void handleHardkeySignalChange(String signalName, int event);

    void handleCresstoreSignalChange(String signalName, String value);

    /**
     * isCurrent is false while a DeviceInterface reply is awaited and true once it has arrived.
     */
    void handleTransportCacheState(String signalType, boolean isCurrent);

    /**
     * errorDetail is the StatusInfo text of a failed DeviceInterface response, such as "Volume
     * locked".
     */
    void handleDeviceInterfaceError(String signalName, String errorDetail);
}
