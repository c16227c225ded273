/*
 * One entry of a device interface request: the id as decimal text, the operation name and a JSON
 * object payload. getAsJsonObject turns it into a JsonObject by serializing with Gson and parsing
 * the result back.
 */
package com.gardatix.cresstore;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

public class DeviceInterfaceObject {

    @Expose
    private String RequestId;
    @Expose
    private String Operation;
    @Expose
    private JsonObject Payload;

    public DeviceInterfaceObject(int requestId, String operationType, String valueToSet) {
        RequestId = String.valueOf(requestId);
        Operation = operationType;
        // Payload text that is not a JSON object makes Gson fail here, and null text leaves
        // Payload null.
        Payload = new Gson().fromJson(valueToSet, JsonObject.class);
    }

    public String getRequestId() {
        return RequestId;
    }

    public String getOperation() {
        return Operation;
    }

    public JsonObject getPayload() {
        return Payload;
    }
    
    public JsonObject getAsJsonObject()
    {
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(this), JsonObject.class);
    }

}
