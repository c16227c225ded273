/*
 * Implements the store client on top of CresStoreWrapper. Outgoing signal names and values become
 * nested JSON, which is optionally wrapped as a Pending entry or a versioned device interface
 * request, and then written with set. Subscribed updates come back through one callback that
 * flattens the JSON into path-named updates for the single registered handler. init must succeed
 * before any read, write or subscribe, because each of those throws CresStoreException while the
 * wrapper is null. A wrapper error starts a retry timer that rebuilds the wrapper and replays the
 * recorded filters.
 */
package com.gardatix.cresstore;

import static com.gardatix.cresstoreredis.CresStoreResult.CRESSTORE_SUCCESS;

import android.util.Log;

import com.gardatix.cresstoreredis.CresStoreClientCallback;
import com.gardatix.cresstoreredis.CresStoreException;
import com.gardatix.cresstoreredis.CresStoreResult;
import com.gardatix.cresstoreredis.CresStoreWrapper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CresStoreManager implements CresStoreClientInterface {
    public static final String DEVICE_INTERFACE_UPDATE_FILTER = "{\"DeviceTelemetry\":{}}";
    public static final String CRESTORE_DEFAULT_FILTER = "{\"Device\":{}}";
    private static final String TAG = CresStoreManager.class.getCanonicalName();

    /**
     * Next request id for constructCresNextRequest; it starts at 0 and grows by one with each
     * device interface request.
     */
    private int requestCount = 0;

    private CresStoreWrapper mCresStoreWrapper = null;

    /**
     * Only one handler is kept, and setting a new one replaces the old. Updates that arrive while
     * it is null are dropped after an error log.
     */
    private CresStoreHandlerInterface mCresStoreHandler;

    private boolean mLoggingEnabled = false;
    
    private final CresStoreClientCallback mCresStoreClientCallback = new CresStoreClientCallback() {

        private static final int RESTART_REDIS_TIMER_INTERVAL = 1000;

        @Override
        public void update(String signalUpdate) {
            if (mLoggingEnabled)
                Log.v(TAG, "Entire Update String: " + signalUpdate);
            JsonObject updateElement;
            Gson gson = new Gson();
            // A DeviceTelemetry update holds a Telemetry array whose entries each carry a Payload
            // object, and each payload is flattened on its own with the telemetry flag set. Any
            // other update is flattened from its root with the flag cleared.
            updateElement = gson.fromJson(signalUpdate, JsonObject.class);
            if (updateElement.has("DeviceTelemetry")) {
                if (mLoggingEnabled)
                    Log.v(TAG, "DeviceTelemetry Object Received");
                JsonElement telemetryElement = updateElement.get("DeviceTelemetry").getAsJsonObject()
                        .get("Telemetry");
                TelemetryUpdate[] telemetryUpdate = gson.fromJson(telemetryElement, TelemetryUpdate[].class);
                // For {"DeviceTelemetry":{"Telemetry":[{"Payload":{"A":1}}]}}, the handler gets
                // ("A", "1", true). The DeviceTelemetry and Telemetry levels never appear in the
                // names.
                for (TelemetryUpdate current : telemetryUpdate) {
                    checkForSignalMatches(current.Payload, "", true);
                }
            } else {
                checkForSignalMatches(updateElement, "", false);
            }
        }

        @Override
        public void onError() {
            Log.e(TAG, "CresStore database error received, attempting to recover");
            // The first run comes after one second and then one runs every second. Each run
            // disposes any current wrapper and builds a new one, and the timer cancels itself once
            // a run leaves mCresStoreWrapper non-null. A creation that fails with
            // CresStoreException returns with a null wrapper, and a missing library is only
            // logged, so both cases keep the retries going.
            final Timer timer = new Timer("DelayedStartTimer");
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        createCresStoreWrapper();
                    } catch (CresStoreLibraryNotFoundException e) {
                        Log.w(TAG, "Recovery failed, attempting to recover again");
                    }
                    if(mCresStoreWrapper != null) {
                        timer.cancel();
                    }
                }
            }, RESTART_REDIS_TIMER_INTERVAL, RESTART_REDIS_TIMER_INTERVAL);
        }

        // Walks the object depth first, naming each entry by appending its key to the parent path.
        // An object is reported as JSON text before its children are walked with a "/" added. For
        // {"Device":{"A":{"B":5}}}, the handler gets "Device", then "Device/A" with {"B":5}, then
        // "Device/A/B" with "5".
        private void checkForSignalMatches(JsonObject telemetryUpdate, String signalName,
                boolean isTelemetry) {
            for (Map.Entry<String, JsonElement> element : telemetryUpdate.entrySet()) {
                String currentSignalName = signalName.concat(element.getKey());
                // With no handler, the loop stops at the first key before any recursion, so the
                // whole update is lost rather than queued.
                if (mCresStoreHandler == null) {
                    Log.e(TAG, "CresStoreHandler not yet registered");
                    break;
                }
                JsonElement resultValue = element.getValue();
                
                if (resultValue.isJsonObject()) {
                    mCresStoreHandler.handleCresStoreUpdate(currentSignalName, resultValue.toString(),
                            isTelemetry);
                    String nextSignalName = currentSignalName.concat("/");
                    checkForSignalMatches(resultValue.getAsJsonObject(), nextSignalName,
                            isTelemetry);
                } else if (resultValue.isJsonPrimitive()) {
                    // getAsString yields string primitives without their quotes; numbers and
                    // booleans arrive as their text.
                    mCresStoreHandler.handleCresStoreUpdate(currentSignalName, resultValue.getAsString(),
                            isTelemetry);
                    Log.v(TAG, "Element is a primative value: " + resultValue.toString());
                } else {
                    // Arrays and JSON null are passed whole as JSON text, so null arrives as the
                    // word null and array elements are not walked.
                    mCresStoreHandler.handleCresStoreUpdate(currentSignalName, resultValue.toString(),
                            isTelemetry);
                    Log.v(TAG, "Element is an array or null value: " + resultValue.toString());
                }
            }
        }
    };

    /**
     * Filters whose subscription succeeded, used only to resubscribe after the wrapper is rebuilt;
     * the stored value is always 0.
     */
    private final HashMap<String, Integer> mSubscriptionMap = new HashMap<String, Integer>();

    @Override
    public void setCresStoreHandler(CresStoreHandlerInterface handler) {
        mCresStoreHandler = handler;
    }

    @Override
    public void init() throws CresStoreLibraryNotFoundException {
        createCresStoreWrapper();
    }

    @Override
    public void subscribe(String filter) throws CresStoreException {
        if (mCresStoreWrapper == null) {
            Log.e(TAG, "CresStoreWrapper is not initialized");
            throw new CresStoreException("CresStoreWrapper is not initialized");
        }
        CresStoreResult result = mCresStoreWrapper.subscribeCallback(filter, mCresStoreClientCallback);
        // A failed subscription is only logged, not thrown, and its filter is not recorded, so it
        // is not retried after recovery either.
        if (result != CRESSTORE_SUCCESS) {
            Log.e(TAG, "Subscribe failed with result: " + result.name());
        } else {
            mSubscriptionMap.put(filter, 0);
        }
    }

    @Override
    public void unsubscribe(String filter) throws UnsupportedOperationException, CresStoreException {
        throw new UnsupportedOperationException("Unsubscribe is not currently enabled");
    }

    @Override
    public void set(String json) throws CresStoreException {
        if (mCresStoreWrapper == null) {
            Log.e(TAG, "CresStoreWrapper is not initialized");
            throw new CresStoreException("CresStoreWrapper is not initialized");
        }
        CresStoreResult result = mCresStoreWrapper.set(json, false);
        if (result != CRESSTORE_SUCCESS) {
            Log.e(TAG, "Set failed with result: " + result.name());
        }
    }

    private void setThroughCPH(String signal) throws CresStoreException {
        if (mCresStoreWrapper == null) {
            Log.e(TAG, "CresStoreWrapper is not initialized");
            throw new CresStoreException("CresStoreWrapper is not initialized");
        }
        Gson gson = new Gson();
        JsonElement jsonElement = gson.fromJson(signal, JsonElement.class);
        // constructJson("Pending", x) splits into a single segment, so no nesting loop runs and
        // the result is {"Pending":x}, for example {"Pending":{"Device":{"X":1}}}.
        String jsonSetValue = constructJson("Pending", jsonElement);
        
        CresStoreResult result = mCresStoreWrapper.set(jsonSetValue, false);
        if (result != CRESSTORE_SUCCESS) {
            Log.e(TAG, "Set failed with result: " + result.name());
        }
    }
    
    @Override
    public String get(String filter, boolean isCacheGet) throws CresStoreException {
        if (mCresStoreWrapper == null) {
            Log.e(TAG, "CresStoreWrapper is not initialized");
            throw new CresStoreException("CresStoreWrapper is not initialized");
        }

        // The wrapper takes the cache flag first and the filter second, the reverse of this
        // method's parameters.
        return mCresStoreWrapper.get(isCacheGet, filter);
    }
    
    @Override
    public String getSignal(String signal, boolean isCacheGet) throws CresStoreException {
        if (mCresStoreWrapper == null) {
            Log.e(TAG, "CresStoreWrapper is not initialized");
            throw new CresStoreException("CresStoreWrapper is not initialized");
        }
        
        // Builds a filter with an empty object at its leaf, so "Device/Light" gives
        // {"Device":{"Light":{}}}.
        String signalJson = constructJson(signal, new JsonObject());
        return mCresStoreWrapper.get(isCacheGet, signalJson);
    }
    
    @Override
    public void getDeviceInterfaceSignal(String signal) throws CresStoreException {
        if (mCresStoreWrapper == null) {
            Log.e(TAG, "CresStoreWrapper is not initialized");
            throw new CresStoreException("CresStoreWrapper is not initialized");
        }
        
        // Writes a GetPartial device interface request rather than reading, so nothing is returned
        // here and one request id is used up.
        String signalJson = constructJson(signal, new JsonObject());
        set(constructCresNextRequest("GetPartial", signalJson));
    }
    
    @Override
    public void sendSignal(String signalName, String value, CresStoreInterfaceType transportType) throws CresStoreException {
        Gson gson = new Gson();
        JsonElement jsonElement = null;
        try {
            // Values that parse as JSON keep their type: "42" is sent as the number 42, "true" as
            // a boolean, and object text as a nested object.
            jsonElement = gson.fromJson(value, JsonElement.class);
            // Gson answers null, not an error, for a null or empty value.
            if (jsonElement == null)
                throw new JsonSyntaxException("No JSON in value");
            if (mLoggingEnabled)
                Log.v(TAG, "Json is an object value: " + jsonElement.toString());
        } catch (JsonSyntaxException e) {
            
            // A null value becomes an empty object at the leaf, while any other text Gson rejects
            // is sent as a JSON string.
            if(value == null)
            {
                if (mLoggingEnabled)
                    Log.v(TAG, "Json is a null value");
                jsonElement = new JsonObject();
            }
            else
            {
                if (mLoggingEnabled)
                    Log.v(TAG, "Json is base value: " + value);
                jsonElement = new JsonPrimitive(value);
            }
        }
        String currentSignalJson = constructJson(signalName, jsonElement);
        sendSignalToInterface(currentSignalJson, transportType);
    }
    
    @Override
    public void sendSignal(String signalName, int value, CresStoreInterfaceType transportType) throws CresStoreException {
        String currentSignalJson = constructJson(signalName, new JsonPrimitive(value));
        sendSignalToInterface(currentSignalJson, transportType);
    }
    
    @Override
    public void sendSignal(String signalName, boolean value, CresStoreInterfaceType transportType) throws CresStoreException {
        String currentSignalJson = constructJson(signalName, new JsonPrimitive(value));
        sendSignalToInterface(currentSignalJson, transportType);
    }

    private void sendSignalToInterface(String signalJson, CresStoreInterfaceType transportType) throws CresStoreException {
        // Direct writes the nested JSON as is. DeviceInterface wraps it in a SetPartial request
        // with the next request id. CPH parses it again and nests it under Pending. A null
        // transportType throws NullPointerException at the switch.
        switch (transportType) {
        case Direct:
            if (mLoggingEnabled)
                Log.d(TAG, "Setting Directly to CresStore");
            set(signalJson);      
            break;
        case DeviceInterface:
            if (mLoggingEnabled)
                Log.d(TAG, "Sending Device Interface Signal");
            set(constructCresNextRequest("SetPartial", signalJson));
            break;
        case CPH:
            if (mLoggingEnabled)
                Log.d(TAG, "Sending Pending Signal");
            setThroughCPH(signalJson);
            break;
        default:
            if (mLoggingEnabled)
                Log.w(TAG, String.format("Trying to send unknown CresStoreInterfaceType %s with value %s",
                        transportType.name(), signalJson));
            break;
        }
    }

    @Override
    public void enableLogging(boolean isLoggingEnabled) {
        mLoggingEnabled = isLoggingEnabled;
    }

    /**
     * Turns a slash path into nested single-key objects, innermost first. For "A/B/C", json starts
     * as {"C":value}, i=2 wraps it as {"B":...}, and i=3 wraps that as {"A":...}. String.split
     * drops trailing empty segments, so "A/B/" nests the same as "A/B", while a leading or doubled
     * slash yields an empty key.
     */
    private String constructJson(String signalName, JsonElement jsonElement) throws CresStoreException {
        if (signalName == null || signalName.isEmpty()) {
            Log.e(TAG, "Signal Name is invalid");
            throw new CresStoreException("Signal Name Invalid In Construction");
        }
        String[] signalValues = signalName.split("/");
        int arrayLength = signalValues.length;
        JsonObject json = new JsonObject();
        json.add(signalValues[arrayLength - 1], jsonElement);
        for (int i = 2; i <= arrayLength; i++) {
            JsonObject newLayer = new JsonObject();
            newLayer.add(signalValues[arrayLength - i], json);
            json = newLayer;
        }
        return json.toString();
    }

    /**
     * Produces
     * {"DeviceInterfaceRequest":{"GardatixSignalTransport":{"Requests":[{...}]},"Version":"2.0"}}
     * and increments requestCount afterwards, so each request gets the next id, starting at 0.
     */
    private String constructCresNextRequest(String operationType, String payload) {
        // The payload is parsed back into a JsonObject, so it must be JSON object text such as
        // constructJson produces.
        DeviceInterfaceObject currentCresNextRequest = new DeviceInterfaceObject(requestCount, operationType, payload);
        JsonArray requestArray = new JsonArray();
        requestArray.add(currentCresNextRequest.getAsJsonObject());
        JsonObject gardatixSignalTransport = new JsonObject();
        gardatixSignalTransport.add("Requests", requestArray);
        JsonObject requestObject = new JsonObject();
        requestObject.add("GardatixSignalTransport", gardatixSignalTransport);
        requestObject.add("Version", new JsonPrimitive("2.0"));
        JsonObject deviceInterface = new JsonObject();
        deviceInterface.add("DeviceInterfaceRequest", requestObject);
        String manipulatedSignal = deviceInterface.toString();
        requestCount++;
        return manipulatedSignal;
    }
    
    /**
     * Disposes the old wrapper before creating a new one, which makes this method the recovery
     * path for onError as well. A CresStoreException leaves the wrapper null without throwing, so
     * init can succeed while later calls still throw "not initialized". Only a link failure
     * escapes, as CresStoreLibraryNotFoundException.
     */
    private void createCresStoreWrapper() throws CresStoreLibraryNotFoundException {
        if(mCresStoreWrapper != null)
            mCresStoreWrapper.dispose();

        try {
            this.mCresStoreWrapper = CresStoreWrapper.createInstance();
        } catch (CresStoreException e) {
            mCresStoreWrapper = null;
            Log.e(TAG, "failed to create cresstore", e);
            return;
        } catch (UnsatisfiedLinkError e) {
            mCresStoreWrapper = null;
            Log.e(TAG, "CresStore Library not found on device");
            throw new CresStoreLibraryNotFoundException("CresStore Library not found on device");
        }
        CresStoreResult result = mCresStoreWrapper.setIgnoreOwnSets(true);
        if (result != CRESSTORE_SUCCESS) {
            Log.e(TAG, "Ignore own sets failed with result: " + result.name());
        }

        // Replays each recorded filter against the new wrapper with the shared callback. Failures
        // are logged, but the filters stay recorded for the next rebuild.
        for (String filter : mSubscriptionMap.keySet()) {
            result = mCresStoreWrapper.subscribeCallback(filter, mCresStoreClientCallback);
            if (result != CRESSTORE_SUCCESS) {
                Log.e(TAG, "CresStore subscription for filter: " + filter + " failed with result: "
                        + result.name());
            }
        }
    }
    
    private class TelemetryUpdate
    {
        @Expose
        private String TargetObject;
        @Expose
        private JsonObject Payload;
    }
}
