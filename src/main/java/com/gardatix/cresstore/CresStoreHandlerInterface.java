/*
 * Receives each store update as a slash-path signal name, a text value and a telemetry flag.
 */
package com.gardatix.cresstore;

public interface CresStoreHandlerInterface {

    public void handleCresStoreUpdate(String signalName, String value, boolean isTelemetryUpdate);

}
