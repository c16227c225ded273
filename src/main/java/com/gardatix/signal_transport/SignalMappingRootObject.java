/*
 * Holds a mapping version number and the array of signal entries.
 */
package com.gardatix.signal_transport;

public class  SignalMappingRootObject{
        public int version;
        public SignalMappingValueObject[] signalMapping;
    }
