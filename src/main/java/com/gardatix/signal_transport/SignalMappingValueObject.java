/*
 * Public-field record for one mapped signal: id, name, description, type, direction, an
 * interlocked signal id and a store interface type.
 */
package com.gardatix.signal_transport;

import com.gardatix.cresstore.CresStoreInterfaceType;

public class SignalMappingValueObject {
        public String signalId;
        public String name;
        public String description;
        public String signalType;
        public String direction;
        public String interlockedSignalId;
        public CresStoreInterfaceType cresStoreInterface;
    }
