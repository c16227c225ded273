package com.gardatix.signal_transport;

import java.io.IOException;

/// Provides signal mapping as json string
public interface SignalMappingProviderInterface {
    /**
     * Returns the whole mapping document as one string; read failures surface as IOException.
     */
    String getMappingJsonString() throws IOException;
}
