/*
 * Connects named signals from a JSON mapping to three back ends: numbered joins sent and received
 * through an Iplink client, path-addressed signals in a CresStore client, and keys in a secure
 * storage client. init loads the mapping into one table keyed by signal name and several per-type
 * tables keyed by signal ID, then registers this object as handler on both clients and requests a
 * starting value for each readable DeviceInterface signal. Outgoing sendSignal calls look up the
 * name, route by signal type and record the value in a per-type cache. Incoming handler callbacks
 * go the other way, from join or signal ID back to a name, update the same caches and notify
 * listeners registered for that name or for the catch-all names. DeviceInterface writes are
 * tracked by a request counter, shared under a lock with the response handler, which matches
 * replies by request ID, fills the value cache, reports error statuses and tells listeners when
 * the cache is in step again.
 */
package com.gardatix.signal_transport;

import android.util.Log;

import androidx.core.util.Pair;

import com.gardatix.cip.IplinkClientInterface;
import com.gardatix.cip.IplinkHandlerInterface;
import com.gardatix.cresstore.CresStoreClientInterface;
import com.gardatix.cresstore.CresStoreHandlerInterface;
import com.gardatix.cresstore.CresStoreInterfaceType;
import com.gardatix.cresstoreredis.CresStoreException;
import com.gardatix.secure_storage.SecureStorageClientInterface;
import com.gardatix.secure_storage.SecureStorageException;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is the main class which is a facade that implements the logic of Signal Transport on top of the underlying Transport
 */
@SuppressWarnings({"unused"})
public class SignalTransport implements IplinkHandlerInterface, CresStoreHandlerInterface, SignalTransportInterface, IplinkClientInterface {

    private static final String TAG = "SignalTransport";

    // Mapping files whose version field is above this value are rejected by
    // loadJoinMappingsFromJson; any version at or below it is accepted.
    private static final int HIGHEST_JSON_FILE_VERSION_NUMBER = 1;

    // CresStore signal ID on which replies to DeviceInterface requests arrive;
    // handleCresStoreUpdate parses every update on this ID as a JSON array of response objects.
    private static final String DEVICE_INTERFACE_RESPONSE_SIGNAL_ID = "DeviceInterfaceResponse/GardatixSignalTransport/Responses";
    // validateSignalMappingObject accepts only these three direction values; to_platform entries
    // are skipped when init requests starting values, and writes to them never mark the cache as
    // stale.
    private static final String JOIN_DIRECTION_FROM_PLATFORM = "from_platform";
    private static final String JOIN_DIRECTION_TO_PLATFORM = "to_platform";
    private static final String JOIN_DIRECTION_BIDIRECTIONAL = "bidirectional";

    // validateSignalMappingObject accepts exactly these ten types. The type decides which per-type
    // table an entry is indexed in and how sendSignal routes a value; securestore entries go into
    // no per-type table, and interlock entries share the digital table.
    public static final String DIGITAL_SIGNAL_TYPE = "digital";
    public static final String ANALOG_SIGNAL_TYPE = "analog";
    public static final String SERIAL_SIGNAL_TYPE = "serial";
    public static final String HARDKEY_SIGNAL_TYPE = "hardkey";
    public static final String CRESSTORE_SIGNAL_TYPE = "cresstore";
    public static final String SECURE_STORE_SIGNAL_TYPE = "securestore";
    public static final String SMART_OBJECT_DIGITAL_SIGNAL_TYPE = "so_digital";
    public static final String SMART_OBJECT_ANALOG_SIGNAL_TYPE = "so_analog";
    public static final String SMART_OBJECT_SERIAL_SIGNAL_TYPE = "so_serial";
    public static final String INTERLOCK_SIGNAL_TYPE = "interlock";

    // Listener keys that receive every hardkey event, or every digital, analog and serial join
    // change, under a generated name rather than the mapped one. registerSignalListener only keeps
    // names found in the mapping, so these keys take effect only when the mapping file defines
    // entries with these names.
    private static final String SPECIAL_SIGNAL_HARDKEY_ALL = "HARDKEY_ALL";
    private static final String SPECIAL_SIGNAL_JOIN_ALL = "JOIN_ALL";

    // Set by enableLogging; init dumps the raw mapping JSON only if this was set before init ran.
    private boolean mLoggingEnabled;

    // Request ID, as the decimal text of the counter value at send time, mapped to the signal name
    // of a pending DeviceInterface write. Entries are removed when a SetPartial reply with that ID
    // arrives. Guarded by mDeviceInterfaceCacheLock.
    private final Map<String, String> mDeviceInterfacePendingRequests = new HashMap<>();
    // Signal name to its listeners. Only the key set of each inner map is used; the Integer is
    // always 0. Both levels are concurrent maps so notification loops can run while listeners are
    // added or removed.
    private final Map<String, Map<SignalListenerInterface, Integer>> mListenerMap = new ConcurrentHashMap<>();

    private final SignalMappingProviderInterface mMappingProvider;

    // Every mapping entry keyed by its unique name; the source of truth for name lookups in sends,
    // gets and registration.
    private final Map<String, SignalMappingValueObject> mSignalMapping = new HashMap<>();
    // Per-type tables keyed by signalId, used to turn incoming join or path callbacks back into
    // mapping entries. Each table rejects a repeated signalId within itself; the digital table
    // also holds interlock entries under their primary signalId.
    private final Map<String, SignalMappingValueObject> mDigitalJoinMap = new HashMap<>();
    private final Map<String, SignalMappingValueObject> mAnalogJoinMap = new HashMap<>();
    private final Map<String, SignalMappingValueObject> mSerialJoinMap = new HashMap<>();
    private final Map<String, SignalMappingValueObject> mHardkeyJoinMap = new HashMap<>();
    private final Map<String, SignalMappingValueObject> mSmartObjectDigitalJoinMap = new HashMap<>();
    private final Map<String, SignalMappingValueObject> mSmartObjectAnalogJoinMap = new HashMap<>();
    private final Map<String, SignalMappingValueObject> mSmartObjectSerialJoinMap = new HashMap<>();
    private final Map<String, SignalMappingValueObject> mCresstoreJoinMap = new HashMap<>();

    // Last known values keyed by signal name, written both by outgoing sends and incoming changes.
    // The getXxxSignal methods read these and throw UnsetPropertyException when a name has no
    // entry yet. Smart-object changes land in these same caches.
    private final Map<String, Boolean> mDigitalJoinCache = new ConcurrentHashMap<>();
    private final Map<String, Integer> mAnalogJoinCache = new ConcurrentHashMap<>();
    private final Map<String, String> mSerialJoinCache = new ConcurrentHashMap<>();
    // CresStore values keyed by signal name, filled from GetPartial replies and from listened-to
    // CresStore updates; getCresStoreSignal reads it for DeviceInterface signals.
    private final Map<String, String> mDeviceInterfaceValueCache = new ConcurrentHashMap<>();

    private final CresStoreClientInterface mCresStoreClient;
    private final SecureStorageClientInterface mSecureStorageClient;
    private final IplinkClientInterface mIplinkClient;

    // Count of DeviceInterface requests issued. The matching logic relies on the client numbering
    // requests from 0 in issue order, so the reply with RequestId r belongs to the request issued
    // when this was r, and r + 1 equal to this value means the reply answers the latest request.
    private volatile int expectedNextCommand = 0;
    // Counter value just after the latest write to a readable DeviceInterface signal. For example,
    // a write at counter 4 stores pending ID "4", moves the counter to 5 and sets this to 5; the
    // reply with RequestId "4" gives 4 + 1 = 5 and is recognised as that write's reply.
    private int expectedNextReturnCommand = 0;
    // Guards the request counter, the pending request map, expectedNextReturnCommand and
    // mLastSetObject, which the send path and the response handler both change.
    private final Object mDeviceInterfaceCacheLock = new Object();
    // TargetObject reported by the reply to the latest readable write, or null. It is cleared at
    // each new write; while set, a listened-to CresStore update whose signalId contains this text
    // tells all listeners the cache is in step again.
    private String mLastSetObject = null;

    // Only stores the collaborators; nothing is loaded or registered until init is called.
    public SignalTransport(SignalMappingProviderInterface mappingProvider, IplinkClientInterface iplinkClient, CresStoreClientInterface cresStoreClient, SecureStorageClientInterface secureStorageClient) {
        mMappingProvider = mappingProvider;
        mIplinkClient = iplinkClient;
        mCresStoreClient = cresStoreClient;
        mSecureStorageClient = secureStorageClient;
    }

    // Must run before any send, get or registration, because all lookups use the tables it fills.
    // A null mapping string leaves every table empty, so later sends return false and gets throw.
    // Mapping errors throw IllegalArgumentException before either handler is registered. The
    // tables are never cleared, so a second call fails on the first entry as a duplicate name.
    public void init() throws IOException {
        //get all of the mappings
        String inputJson = mMappingProvider.getMappingJsonString();
        if(mLoggingEnabled) {
            Log.d(TAG, inputJson);
        }
        if (inputJson != null) {
            loadJoinMappingsFromJson(inputJson);
        }
        // Handlers are registered only after the tables are filled, so the first incoming callback
        // already finds its mapping entry.
        mIplinkClient.registerIplinkHandler(this);
        mCresStoreClient.setCresStoreHandler(this);

        //Go through all the device interface signals and get an initial value
        for (SignalMappingValueObject listItem : mCresstoreJoinMap.values()){
            try {
                if (listItem.cresStoreInterface.equals(CresStoreInterfaceType.DeviceInterface) &&
                        !listItem.direction.equals(JOIN_DIRECTION_TO_PLATFORM)) {
                    mCresStoreClient.getDeviceInterfaceSignal(listItem.signalId);
                    synchronized (mDeviceInterfaceCacheLock){
                        // Incremented only after the request call returned, so a request that
                        // threw does not use up an ID.
                        this.expectedNextCommand++;
                    }
                }
            } catch (CresStoreException e) {
                Log.e(TAG, "Unable to Update Signal Value: " + listItem.name);
            }
        }
    }

    @Override
    public void registerSignalListener(List<String> signalIDs, SignalListenerInterface listener) {
        for (String signalID : signalIDs) {
            if(mSignalMapping.containsKey(signalID))
            {
                //load whatever is already in the map if it exists
                Map<SignalListenerInterface,Integer> subInfoMap = mListenerMap.get(signalID);
                if(subInfoMap == null){
                    subInfoMap = new ConcurrentHashMap<>();
                }
                //Put it in it either way
                subInfoMap.put(listener, 0);
                mListenerMap.put(signalID,subInfoMap);
            }
            else{
               Log.w(TAG,"Attempt to register an unknown signal: " + signalID);
            }
        }
    }

    @Override
    public void registerSignalListenerToAllSignals(SignalListenerInterface listener) {
        // Takes the names present at call time; since the mapping is loaded only by init, calling
        // this before init registers nothing.
        List<String> allSignalIDs = new ArrayList<>();
        allSignalIDs.addAll(mSignalMapping.keySet());
        registerSignalListener(allSignalIDs, listener);
    }

    @Override
    public void unregisterSignalListener(List<String> signalIDs, SignalListenerInterface listener) {
        for (String signalID : signalIDs) {
            Map<SignalListenerInterface,Integer> subInfoMap = mListenerMap.get(signalID);
            if(subInfoMap != null){
                subInfoMap.remove(listener);
                if(subInfoMap.isEmpty()){
                    mListenerMap.remove(signalID);
                }
            }
        }
    }

    @Override
    public boolean sendSignal(String name, int value) {
        SignalMappingValueObject mapObj = mSignalMapping.get(name);
        if ((mapObj != null) && mapObj.signalType.equals(ANALOG_SIGNAL_TYPE)){
            Pair<Integer, Integer> join = SignalTransportHelper.joinFromSignal(mapObj.signalId);
            mIplinkClient.sendAnalogJoin(join.first, join.second, value);
            this.mAnalogJoinCache.put(name,value);
            return true;
        }
        else if((mapObj != null) && mapObj.signalType.equals(CRESSTORE_SIGNAL_TYPE))
        {
            try {
                // Runs before the send so the pending entry and counter step exist before any
                // reply to this request can arrive.
                beginDeviceInterfaceSignal(mapObj);
                mCresStoreClient.sendSignal(mapObj.signalId, value, mapObj.cresStoreInterface);
                return true;
            } catch (CresStoreException e) {
                Log.e(TAG,"Error in Set for Integer Value",e);
                return false;
            }
        }
        else{
            Log.w(TAG,"Tried to send an integer value, but signal type was not analog: " + name);
            return false;
        }
    }

    @Override
    public boolean sendSignal(String name, String value) {
        SignalMappingValueObject mapObj = mSignalMapping.get(name);
        if ((mapObj != null) && mapObj.signalType.equals(SERIAL_SIGNAL_TYPE)){
            Pair<Integer, Integer> join = SignalTransportHelper.joinFromSignal(mapObj.signalId);
            mIplinkClient.sendSerialJoin(join.first, join.second, value);
            this.mSerialJoinCache.put(name,value);
            return true;
        }
        else if((mapObj != null) && mapObj.signalType.equals(CRESSTORE_SIGNAL_TYPE))
        {
            try {
                beginDeviceInterfaceSignal(mapObj);
                mCresStoreClient.sendSignal(mapObj.signalId, value, mapObj.cresStoreInterface);
                return true;
            } catch (CresStoreException e) {
                Log.e(TAG,"Error in Set for String Value",e);
                return false;
            }
        }
        else if((mapObj != null) && mapObj.signalType.equals(SECURE_STORE_SIGNAL_TYPE)) {
            try {
                // For a securestore entry a null value deletes the stored key instead of writing
                // it.
                if (value != null) {
                    mSecureStorageClient.write(mapObj.signalId, value);
                } else {
                    mSecureStorageClient.delete(mapObj.signalId);
                }
                return true;
            } catch (SecureStorageException e) {
                Log.e(TAG, "Error in Secure Store Save", e);
                return false;
            }
        }
        else{
            Log.w(TAG,"Tried to send a string value, but signal type was not serial: " + name);
            return false;
        }
    }

    @Override
    public boolean sendSignal(String name, boolean value) {
        SignalMappingValueObject mapObj = mSignalMapping.get(name);
        if ((mapObj != null) && (mapObj.signalType.equals(DIGITAL_SIGNAL_TYPE))) {
            Pair<Integer, Integer> join = SignalTransportHelper.joinFromSignal(mapObj.signalId);
            mIplinkClient.sendDigitalJoin(join.first, join.second, value);
            this.mDigitalJoinCache.put(name,value);
            return true;
        }
        else if((mapObj != null) && (mapObj.signalType.equals(CRESSTORE_SIGNAL_TYPE))) {
            try {
                beginDeviceInterfaceSignal(mapObj);
                mCresStoreClient.sendSignal(mapObj.signalId, value, mapObj.cresStoreInterface);
                return true;
            } catch (CresStoreException e) {
                Log.e(TAG,"Error in Set for Boolean Value",e);
                return false;
            }
        }
        else if((mapObj != null) && (mapObj.signalType.equals(INTERLOCK_SIGNAL_TYPE))) {
            Pair<Integer, Integer> join;
            // An interlock always sends true, choosing the join: true goes to signalId and false
            // to interlockedSignalId. For example, false with interlockedSignalId "1.6" sends true
            // on that join. The cache keeps the requested boolean under the interlock's name.
            if (value) {
                join = SignalTransportHelper.joinFromSignal(mapObj.signalId);
            } else {
                join = SignalTransportHelper.joinFromSignal(mapObj.interlockedSignalId);
            }
            mIplinkClient.sendDigitalJoin(join.first, join.second, true);
            this.mDigitalJoinCache.put(name,value);
            return true;
        }
        else{
            Log.w(TAG,"Tried to send a boolean value, but signal type was not digital: " + name);
            return false;
        }
    }

    @Override
    public void pulseSignal(String name){
        SignalMappingValueObject mapObj = mSignalMapping.get(name);
        if ((mapObj != null) && (mapObj.signalType.equals(DIGITAL_SIGNAL_TYPE))) {
            Pair<Integer, Integer> join = SignalTransportHelper.joinFromSignal(mapObj.signalId);
            mIplinkClient.toggleDigitalJoin(join.first, join.second, true);
        }
        else{
            Log.w(TAG,"Tried to send a pulse, but signal type was not digital: " + name);
        }
    }

    // Applies only to DeviceInterface entries. It records the write under the current counter
    // value and steps the counter, and clears mLastSetObject so a reply to an earlier write cannot
    // end this wait. For readable directions every listener is told the cresstore cache is stale,
    // then expectedNextReturnCommand is set so only this write's reply records a TargetObject. For
    // example, counter 7 gives pending "7", counter 8 and expected return 8. to_platform writes
    // still get a pending entry, so their error statuses still reach listeners.
    private void beginDeviceInterfaceSignal(SignalMappingValueObject mObj){
        if (mObj.cresStoreInterface.equals(CresStoreInterfaceType.DeviceInterface)) {
            synchronized (this.mDeviceInterfaceCacheLock){
                this.mLastSetObject = null;
                this.mDeviceInterfacePendingRequests.put(String.valueOf(this.expectedNextCommand),
                        mObj.name);
                this.expectedNextCommand++;
            }
            if (!mObj.direction.equals(JOIN_DIRECTION_TO_PLATFORM)) {
                Set<SignalListenerInterface> allListeners = getSignalListeners();
                for (SignalListenerInterface listener : allListeners) {
                    listener.handleTransportCacheState(CRESSTORE_SIGNAL_TYPE, false);
                }
                synchronized (this.mDeviceInterfaceCacheLock) {
                    this.expectedNextReturnCommand = this.expectedNextCommand;
                }
            }
        }
    }

    @Override
    public boolean publishCresStore(String obj) {
        try {
            mCresStoreClient.set(obj);
            return true;
        } catch (CresStoreException e) {
            Log.e(TAG,"Error in Set Directly to CresStore",e);
            return false;
        }
    }

    @Override
    public boolean getBooleanSignal(String signalName) throws UnsetPropertyException {
        SignalMappingValueObject mappingObject = getSignalInfo(signalName);
        if(!mSignalMapping.containsKey(signalName) || (!mappingObject.signalType.equals(DIGITAL_SIGNAL_TYPE) && !mappingObject.signalType.equals(INTERLOCK_SIGNAL_TYPE))){
            throw new IllegalArgumentException("Unknown Boolean Signal Name");
        }
        // A mapped name that has been neither sent nor received has no cache entry, hence
        // UnsetPropertyException rather than a default value.
        Boolean value = mDigitalJoinCache.get(signalName);
        if(value == null){
            throw new UnsetPropertyException(signalName + " has not been set yet");
        }
        return value;
    }

    @Override
    public int getIntegerSignal(String signalName) throws UnsetPropertyException {
        if(!mSignalMapping.containsKey(signalName) || !getSignalInfo(signalName).signalType.equals(ANALOG_SIGNAL_TYPE)){
            throw new IllegalArgumentException("Unknown Integer Signal Name");
        }
        Integer value = mAnalogJoinCache.get(signalName);
        if(value == null){
            throw new UnsetPropertyException(signalName + " has not been set yet");
        }
        return value;
    }

    @Override
    public String getStringSignal(String signalName) throws UnsetPropertyException {
        if(!mSignalMapping.containsKey(signalName) || !getSignalInfo(signalName).signalType.equals(SERIAL_SIGNAL_TYPE)){
            throw new IllegalArgumentException("Unknown String Signal Name");
        }
        String value = mSerialJoinCache.get(signalName);
        if(value == null){
            throw new UnsetPropertyException(signalName + " has not been set yet");
        }
        return value;
    }

    @Override
    public String getCresStoreSignal(String signalName) throws CresStoreException {
        SignalMappingValueObject mappingObject = getSignalInfo(signalName);
        if(mappingObject == null || !mappingObject.signalType.equals(CRESSTORE_SIGNAL_TYPE)){
            throw new CresStoreException("Unknown CresStore Signal");
        }

        switch (mappingObject.cresStoreInterface) {
            case DeviceInterface:
                return this.mDeviceInterfaceValueCache.get(signalName);
            case CPH:
            case Direct:
                return this.convertJsonStringIntoJavaString(mCresStoreClient.getSignal(mappingObject.signalId, true));
            default:
                throw new CresStoreException("Unknown CresStore Interface type: " + mappingObject.cresStoreInterface);
        }
    }

    @Override
    public String getSecureStoreSignal(String signalName) {
        String value = "";
        SignalMappingValueObject mappingObject = getSignalInfo(signalName);
        if((mappingObject != null) && mappingObject.signalType.equals(SECURE_STORE_SIGNAL_TYPE)) {
            value = mSecureStorageClient.read(mappingObject.signalId);
        }
        return value;
    }

    @Override
    public String getCresstoreFromSignalPath(String path) throws CresStoreException {
        return this.convertJsonStringIntoJavaString(mCresStoreClient.get(path, true));
    }

    // Parses the text with Gson: a primitive comes back as its plain string form, so 42 gives "42"
    // and "\"on\"" gives "on", while objects and arrays are returned as the original JSON text.
    private String convertJsonStringIntoJavaString(String jsonString){
        Gson gson = new Gson();
        JsonElement input = gson.fromJson(jsonString, JsonElement.class);
        if(input.isJsonPrimitive()){
            return input.getAsString();
        }
        return jsonString;
    }

    @Override
    public SignalMappingValueObject getSignalInfo(String signalID) {
        return mSignalMapping.get(signalID);
    }

    @Override
    public void enableLogging(boolean loggingEnabled)
    {
        mLoggingEnabled = loggingEnabled;
        mIplinkClient.enableLogging(loggingEnabled);
        mCresStoreClient.enableLogging(loggingEnabled);
    }

    @Override
    public void generateLogs() {
        Log.w(TAG,"Method not yet implemented");
    }

    // This method and the ones below, up to sendRawBytesAsArray, pass straight through to the
    // Iplink client. They bypass the mapping and the caches, so values sent here never show up in
    // getXxxSignal, and extra handlers registered here receive the client's callbacks directly.
    @Override
    public void registerIplinkHandler(IplinkHandlerInterface iplinkHandler) {
        mIplinkClient.registerIplinkHandler(iplinkHandler);
    }

    @Override
    public void unregisterIplinkHandler(IplinkHandlerInterface iplinkHandler) {
        mIplinkClient.unregisterIplinkHandler(iplinkHandler);
    }

    @Override
    public void toggleDigitalJoin(int slotID, int joinNumber, boolean value) {
        mIplinkClient.toggleDigitalJoin(slotID, joinNumber, value);
    }

    @Override
    public void sendDigitalJoin(int slotID, int joinNumber, boolean value) {
        mIplinkClient.sendDigitalJoin(slotID, joinNumber, value);
    }

    @Override
    public void sendAnalogJoin(int slotID, int joinNumber, int value) {
        mIplinkClient.sendAnalogJoin(slotID, joinNumber, value);
    }

    @Override
    public void sendSerialJoin(int slotID, int joinNumber, String value) {
        mIplinkClient.sendSerialJoin(slotID, joinNumber, value);
    }

    @Override
    public void sendUpdateRequest(int slotID) {
        mIplinkClient.sendUpdateRequest(slotID);
    }

    @Override
    public void sendRawBytesDirect(ByteBuffer data) {
        mIplinkClient.sendRawBytesDirect(data);
    }

    @Override
    public void sendRawBytesAsArray(byte[] data) {
        mIplinkClient.sendRawBytesAsArray(data);
    }

    @Override
    public void handleDigitalChanged(int slotNumber, int joinNumber, boolean value) {
        String joinID = SignalTransportHelper.signalFromJoin(slotNumber,joinNumber);
        SignalMappingValueObject mappingObj = mDigitalJoinMap.get(joinID);
        if (mappingObj != null){
            mDigitalJoinCache.put(mappingObj.name,value);
            notifyBooleanObservers(mappingObj.name,value);
        }
        notifyAllBooleanObservers(slotNumber,joinNumber,value);
    }

    @Override
    public void handleAnalogChanged(int slotNumber, int joinNumber, int value) {
        String joinID = SignalTransportHelper.signalFromJoin(slotNumber,joinNumber);
        SignalMappingValueObject mappingObj = mAnalogJoinMap.get(joinID);
        if (mappingObj != null){
            mAnalogJoinCache.put(mappingObj.name,value);
            notifyIntegerObservers(mappingObj.name,value);
        }
        notifyAllIntegerObservers(slotNumber, joinNumber, value);
    }

    @Override
    public void handleSerialChanged(int slotNumber, int joinNumber, String value) {
        String joinID = SignalTransportHelper.signalFromJoin(slotNumber,joinNumber);
        SignalMappingValueObject mappingObj = mSerialJoinMap.get(joinID);
        if (mappingObj != null){
            mSerialJoinCache.put(mappingObj.name, value);
            notifyStringObservers(mappingObj.name,value);
        }
        notifyAllStringObservers(slotNumber,joinNumber,value);
    }

    @Override
    public void handleHardkeyEvent(int keyNumber, int eventNumber) {
        String hardkeyID = SignalTransportHelper.signalFromJoin(0, keyNumber);
        SignalMappingValueObject mappingObj = mHardkeyJoinMap.get(hardkeyID);
        if(mappingObj != null){
            notifyHardkeyObservers(mappingObj.name, eventNumber);
        }
        notifyAllHardkeyObservers(keyNumber, eventNumber);

    }

    @Override
    public void handleSmartObjectDigitalChanged(int slotNumber, int joinNumber, boolean value) {
        String joinID = SignalTransportHelper.signalFromJoin(slotNumber, joinNumber);
        SignalMappingValueObject mappingObj = mSmartObjectDigitalJoinMap.get(joinID);
        if (mappingObj != null){
            mDigitalJoinCache.put(mappingObj.name,value);
            notifyBooleanObservers(mappingObj.name,value);
        }
        notifyAllBooleanObservers(slotNumber,joinNumber,value);
    }

    @Override
    public void handleSmartObjectAnalogChanged(int slotNumber, int joinNumber, int value) {
        String joinID = SignalTransportHelper.signalFromJoin(slotNumber, joinNumber);
        SignalMappingValueObject mappingObj = mSmartObjectAnalogJoinMap.get(joinID);
        if (mappingObj != null){
            mAnalogJoinCache.put(mappingObj.name,value);
            notifyIntegerObservers(mappingObj.name,value);
        }
        notifyAllIntegerObservers(slotNumber, joinNumber, value);
    }

    @Override
    public void handleSmartObjectSerialChanged(int slotNumber, int joinNumber, String value) {
        String joinID = SignalTransportHelper.signalFromJoin(slotNumber, joinNumber);
        SignalMappingValueObject mappingObj = mSmartObjectSerialJoinMap.get(joinID);
        if (mappingObj != null){
            mSerialJoinCache.put(mappingObj.name, value);
            notifyStringObservers(mappingObj.name,value);
        }
        notifyAllStringObservers(slotNumber,joinNumber,value);
    }

    @Override
    public void handleCresStoreUpdate(String signalID, String value, boolean isDeviceInterface) {
        SignalMappingValueObject mappingObj = mCresstoreJoinMap.get(signalID);
        if(mappingObj != null){
            notifyCresStoreObservers(mappingObj,value,isDeviceInterface);
        }

        //Cache all device interface values
        if (signalID.equals(DEVICE_INTERFACE_RESPONSE_SIGNAL_ID)) {
            // The whole array is processed inside one try, so a malformed item logs an error and
            // also stops processing of every item after it.
            try {
                Gson gson = new Gson();
                DeviceInterfaceResponseObjects[] incomingCommandList = gson.fromJson(value, DeviceInterfaceResponseObjects[].class);
                for (DeviceInterfaceResponseObjects item : incomingCommandList) {
                    // A GetPartial reply flattens its payload into the value cache. If it answers
                    // the latest request, every listener is told the cache is current. For
                    // example, after init issued three requests the counter is 3, so the reply
                    // with RequestId "2" triggers that message.
                    if (item != null && item.Operation.contains("GetPartial")) {
                        this.updateDeviceStore(item.Payload, "");
                        if (Integer.valueOf(item.RequestId) + 1 == this.expectedNextCommand) {
                            Set<SignalListenerInterface> allListeners = getSignalListeners();
                            for (SignalListenerInterface listener : allListeners) {
                                listener.handleTransportCacheState(CRESSTORE_SIGNAL_TYPE, true);
                            }
                        }
                    } else if (item != null && item.Operation.contains("SetPartial")) {
                        // Replies are accepted only for IDs already issued and only when the
                        // payload has Actions; only the first action's Results and TargetObject
                        // are read.
                        int realRequestId = Integer.valueOf(item.RequestId) + 1;
                        if(realRequestId <= this.expectedNextCommand && item.Payload.has("Actions")){
                            JsonArray actions = item.Payload.getAsJsonArray("Actions");
                            JsonArray statusList = actions.get(0).getAsJsonObject().get("Results").getAsJsonArray();
                            String deviceInterfaceSignalName;
                            synchronized (this.mDeviceInterfaceCacheLock) {
                                // Only the reply to the latest readable write sets the
                                // TargetObject that notifyCresStoreObservers waits for.
                                if (realRequestId == this.expectedNextReturnCommand) {
                                    this.mLastSetObject = actions.get(0).getAsJsonObject().get("TargetObject").getAsString();
                                }
                                // Removed by the raw RequestId text; replies to init's value
                                // requests have no pending entry and give null here.
                                deviceInterfaceSignalName = this.mDeviceInterfacePendingRequests.remove(item.RequestId);
                            }
                            for(JsonElement rawstatus : statusList){
                                // A negative StatusId marks an error. Its StatusInfo goes to every
                                // listener of the pending signal's name; if the name is unknown or
                                // has no listeners, the error is dropped.
                                if(rawstatus.getAsJsonObject().get("StatusId").getAsInt() < 0){
                                    String errorDetail = rawstatus.getAsJsonObject().get("StatusInfo").getAsString();
                                    Map<SignalListenerInterface, Integer> errorListeners = deviceInterfaceSignalName == null
                                            ? null : mListenerMap.get(deviceInterfaceSignalName);
                                    if (errorListeners != null) {
                                        Set<SignalListenerInterface> allListeners = errorListeners.keySet();
                                        for(SignalListenerInterface listener : allListeners){
                                            listener.handleDeviceInterfaceError(deviceInterfaceSignalName,errorDetail);
                                        }
                                    }
                                }
                            }
                        }
                        else{
                            Log.w(TAG, "Unexpected Command: " + gson.toJson(item));
                        }
                    }
                }
            } catch (NullPointerException | JsonSyntaxException | ClassCastException e) {
                Log.e(TAG,"Object structure not as expected",e);
            }
        }
    }

    // Flattens a nested payload into slash-joined paths. Each object level stores its own JSON
    // text and then recurses with path plus "/". For example, {"A":{"B":5}} stores {"B":5} under
    // "A" and "5" under "A/B". Arrays are stored as JSON text and not walked into.
    private void updateDeviceStore(JsonObject jsonObject, String path){

        for (Map.Entry<String, JsonElement> ent : jsonObject.entrySet()) {
            String newSignal = path.concat(ent.getKey());
            JsonElement newSignalValue = ent.getValue();
            if(newSignalValue.isJsonObject()){
                this.updateDeviceStoreEntry(newSignal, newSignalValue.toString());
                String newSignalHeader = newSignal.concat("/");
                this.updateDeviceStore(newSignalValue.getAsJsonObject(), newSignalHeader);
            }
            else if (newSignalValue.isJsonPrimitive()){
                this.updateDeviceStoreEntry(newSignal, newSignalValue.getAsString());
            }
            else{
                this.updateDeviceStoreEntry(newSignal, newSignalValue.toString());
            }
        }
    }

    private void updateDeviceStoreEntry(String newSignal, String newSignalValue){
        // Only an exact path match on a DeviceInterface entry is cached, keyed by the entry's name
        // rather than the path.
        SignalMappingValueObject mapObj = mCresstoreJoinMap.get(newSignal);
        if (mapObj != null && mapObj.cresStoreInterface.equals(CresStoreInterfaceType.DeviceInterface)){
            this.mDeviceInterfaceValueCache.put(mapObj.name, newSignalValue);
        }
    }

    // Tells each listener registered under the mapped name; names without listeners are skipped.
    // The boolean, string and hardkey versions below follow the same pattern.
    private void notifyIntegerObservers(String signalId, int value) {
        Map<SignalListenerInterface,Integer> subInfoMap = mListenerMap.get(signalId);
        if (subInfoMap != null) {
            Set<SignalListenerInterface> listeners = subInfoMap.keySet();
            for (SignalListenerInterface listener : listeners) {
                listener.handleIntegerSignalChange(signalId, value);
            }
        }
    }

    // Goes to JOIN_ALL listeners only, with a name built from slot and join; Locale.ENGLISH keeps
    // the digits ASCII whatever the device locale.
    private void notifyAllIntegerObservers(int slotNumber, int joinNumber, int value) {
        Map<SignalListenerInterface,Integer> subInfoMap = mListenerMap.get(SPECIAL_SIGNAL_JOIN_ALL);
        if (subInfoMap != null) {
            String signalChanged = String.format(Locale.ENGLISH, "INT_%d.%d", slotNumber, joinNumber);
            Set<SignalListenerInterface> listeners = subInfoMap.keySet();
            for (SignalListenerInterface listener : listeners) {
                listener.handleIntegerSignalChange(signalChanged, value);
            }
        }
    }

    private void notifyBooleanObservers(String signalId, boolean value) {
        Map<SignalListenerInterface,Integer> subInfoMap = mListenerMap.get(signalId);
        if (subInfoMap != null) {
            Set<SignalListenerInterface> listeners = subInfoMap.keySet();
            for (SignalListenerInterface listener : listeners) {
                listener.handleBooleanSignalChange(signalId, value);
            }
        }
    }

    private void notifyAllBooleanObservers(int slotNumber, int joinNumber, boolean value) {
        Map<SignalListenerInterface,Integer> subInfoMap = mListenerMap.get(SPECIAL_SIGNAL_JOIN_ALL);
        if (subInfoMap != null) {
            String signalChanged = String.format(Locale.ENGLISH, "BOOL_%d.%d", slotNumber, joinNumber);
            Set<SignalListenerInterface> listeners = subInfoMap.keySet();
            for (SignalListenerInterface listener : listeners) {
                listener.handleBooleanSignalChange(signalChanged, value);
            }
        }
    }

    private void notifyStringObservers(String signalId, String value)
    {
        Map<SignalListenerInterface,Integer> subInfoMap = mListenerMap.get(signalId);
        if (subInfoMap != null){
            Set<SignalListenerInterface> listeners = subInfoMap.keySet();
            for (SignalListenerInterface listener : listeners) {
                listener.handleStringSignalChange(signalId,value);
            }
        }
    }

    private void notifyAllStringObservers(int slotNumber, int joinNumber, String value) {
        Map<SignalListenerInterface,Integer> subInfoMap = mListenerMap.get(SPECIAL_SIGNAL_JOIN_ALL);
        if (subInfoMap != null) {
            String signalChanged = String.format(Locale.ENGLISH, "STRING_%d.%d", slotNumber, joinNumber);
            Set<SignalListenerInterface> listeners = subInfoMap.keySet();
            for (SignalListenerInterface listener : listeners) {
                listener.handleStringSignalChange(signalChanged, value);
            }
        }
    }

    private void notifyHardkeyObservers(String signalId, int event) {
        Map<SignalListenerInterface, Integer> subInfoMap = mListenerMap.get(signalId);
        if (subInfoMap != null) {
            Set<SignalListenerInterface> listeners = subInfoMap.keySet();
            for (SignalListenerInterface listener : listeners) {
                listener.handleHardkeySignalChange(signalId, event);
            }
        }
    }

    private void notifyAllHardkeyObservers(int keyNumber, int eventNumber) {
        Map<SignalListenerInterface, Integer> subInfoMap = mListenerMap.get(SPECIAL_SIGNAL_HARDKEY_ALL);
        if (subInfoMap != null) {
            String signalChanged = String.format(Locale.ENGLISH, "HARDKEY_%d",keyNumber);
            Set<SignalListenerInterface> listeners = subInfoMap.keySet();
            for (SignalListenerInterface listener : listeners) {
                listener.handleHardkeySignalChange(signalChanged, eventNumber);
            }
        }
    }

    // Acts only when the name has listeners and the update kind matches the entry's interface, so
    // unlistened signals are not cached here. The value is cached even for CPH and Direct entries,
    // although getCresStoreSignal reads the cache only for DeviceInterface ones.
    private void notifyCresStoreObservers(SignalMappingValueObject mappingObject, String value, boolean isDeviceInterface) {
        Map<SignalListenerInterface,Integer> subInfoMap = mListenerMap.get(mappingObject.name);
        if (subInfoMap != null && this.isCorrectUpdateType(mappingObject.cresStoreInterface,isDeviceInterface)){
            this.mDeviceInterfaceValueCache.put(mappingObject.name, value);
            Set<SignalListenerInterface> listeners = subInfoMap.keySet();
            for (SignalListenerInterface listener : listeners) {
                listener.handleCresstoreSignalChange(mappingObject.name,value);
            }
            synchronized (this.mDeviceInterfaceCacheLock) {
                // Substring match against the last write's TargetObject. mLastSetObject is not
                // cleared here, so each later matching update repeats the in-step message until
                // the next write.
                if (this.mLastSetObject != null && mappingObject.signalId.contains(mLastSetObject)) {
                    Set<SignalListenerInterface> allListeners = this.getSignalListeners();
                    for (SignalListenerInterface innerListener : allListeners) {
                        innerListener.handleTransportCacheState(CRESSTORE_SIGNAL_TYPE, true);
                    }
                }
            }
        }
    }

    // DeviceInterface entries match only device-interface updates, CPH and Direct entries only the
    // others, and any other interface type never matches.
    private boolean isCorrectUpdateType(CresStoreInterfaceType type, boolean isDeviceInterface) {
        switch (type) {
            case DeviceInterface:
                return isDeviceInterface;
            case CPH:
            case Direct:
                return !isDeviceInterface;
            default:
                return false;
        }
    }

    // Validates each entry, then rejects a name used twice across all types and a signalId used
    // twice within one table; because interlock and digital share a table, an interlock cannot
    // reuse a digital entry's signalId. On an exception, entries read before the failing one stay
    // in the tables.
    private void loadJoinMappingsFromJson(String inputJson)
    {
        Gson gson = new Gson();
        SignalMappingRootObject mappingRoot = gson.fromJson(inputJson,SignalMappingRootObject.class);
        Log.d(TAG,String.valueOf(mappingRoot.signalMapping.length));
        if (mappingRoot.version > HIGHEST_JSON_FILE_VERSION_NUMBER) {
            throw new IllegalArgumentException("Json file version is higher than the expected version: " + HIGHEST_JSON_FILE_VERSION_NUMBER);
        }
        for(SignalMappingValueObject item : mappingRoot.signalMapping){
            validateSignalMappingObject(item);

            //Adds the item under the proper list
            SignalMappingValueObject check = mSignalMapping.put(item.name,item);
            if(check != null){
                throw new IllegalArgumentException("Duplicate signalname in mapping file: " + item.name);
            }

            if(item.signalType.equals(DIGITAL_SIGNAL_TYPE)){
                check = mDigitalJoinMap.put(item.signalId, item);
            }
            else if(item.signalType.equals(ANALOG_SIGNAL_TYPE)){
                check = mAnalogJoinMap.put(item.signalId, item);
            }
            else if(item.signalType.equals(SERIAL_SIGNAL_TYPE)){
                check = mSerialJoinMap.put(item.signalId, item);
            }
            else if(item.signalType.equals(SMART_OBJECT_DIGITAL_SIGNAL_TYPE)){
                check = mSmartObjectDigitalJoinMap.put(item.signalId,item);
            }
            else if(item.signalType.equals(SMART_OBJECT_ANALOG_SIGNAL_TYPE)){
                check = mSmartObjectAnalogJoinMap.put(item.signalId, item);
            }
            else if(item.signalType.equals(SMART_OBJECT_SERIAL_SIGNAL_TYPE)){
                check = mSmartObjectSerialJoinMap.put(item.signalId, item);
            }
            else if(item.signalType.equals(HARDKEY_SIGNAL_TYPE)){
                check = mHardkeyJoinMap.put(item.signalId,item);
            }
            else if(item.signalType.equals(CRESSTORE_SIGNAL_TYPE)){
                check = mCresstoreJoinMap.put(item.signalId,item);
            }
            else if(item.signalType.equals(INTERLOCK_SIGNAL_TYPE)){
                check = mDigitalJoinMap.put(item.signalId, item);
            }

            // For securestore entries no per-type put runs, so check still holds the result of the
            // name put, which is null at this point.
            if(check != null){
                throw new IllegalArgumentException("Duplicate joinID in mapping file: " + item.signalId);
            }
        }
    }

    private void validateSignalMappingObject(SignalMappingValueObject item)
    {
        //checking direction
        if (!item.direction.equals(JOIN_DIRECTION_BIDIRECTIONAL) &&
                !item.direction.equals(JOIN_DIRECTION_FROM_PLATFORM) &&
                !item.direction.equals(JOIN_DIRECTION_TO_PLATFORM)){
            throw new IllegalArgumentException("Unknown direction in mapping file: " + item.direction);
        }
        //check signalType
        if (!item.signalType.equals(DIGITAL_SIGNAL_TYPE) &&
                !item.signalType.equals(ANALOG_SIGNAL_TYPE) &&
                !item.signalType.equals(SERIAL_SIGNAL_TYPE) &&
                !item.signalType.equals(SMART_OBJECT_DIGITAL_SIGNAL_TYPE) &&
                !item.signalType.equals(SMART_OBJECT_ANALOG_SIGNAL_TYPE) &&
                !item.signalType.equals(SMART_OBJECT_SERIAL_SIGNAL_TYPE) &&
                !item.signalType.equals(HARDKEY_SIGNAL_TYPE) &&
                !item.signalType.equals(CRESSTORE_SIGNAL_TYPE) &&
                !item.signalType.equals(SECURE_STORE_SIGNAL_TYPE) &&
                !item.signalType.equals(INTERLOCK_SIGNAL_TYPE))
        {
            throw new IllegalArgumentException("Unknown join Type in mapping file: " + item.signalType);
        }
        //check join number
        if (!item.signalType.equals(CRESSTORE_SIGNAL_TYPE) && !item.signalType.equals(SECURE_STORE_SIGNAL_TYPE)) {
            if(isSmartObjectJoin(item.signalType)){
                validateSmartObjectJoinNumber(item.signalId);
            }
            else{
                validateJoinNumber(item.signalId,item.signalType.equals(HARDKEY_SIGNAL_TYPE));
            }
            if (item.signalType.equals(INTERLOCK_SIGNAL_TYPE)) {
                if (item.interlockedSignalId == null) {
                    throw new IllegalArgumentException("Interlock join value not set for signal: " + item.name);
                } else {
                    // The interlock's second join is checked as a plain join, so the hardkey
                    // values 0 and -1 are refused there.
                    validateJoinNumber(item.interlockedSignalId, false);
                }
            }
        }
        else{
            if(item.signalId == null || item.signalId.isEmpty()){
                throw new IllegalArgumentException("Invalid signal ID in mapping file: " + item.signalId);
            }
        }
    }

    // Accepts "join" or "slot.join", with slot from 0 to 65535 and join from 1 to 65535; hardkeys
    // may also use join 0 or -1. For example "3.200" passes, "70000.1" fails on the slot, "1.2.3"
    // is too deep, and "abc" throws NumberFormatException, which is an IllegalArgumentException.
    private void validateJoinNumber(String joinID, boolean isHardkeyType){
        String[] deviceJoinNumberSplit = joinID.split("\\.");
        if (deviceJoinNumberSplit.length == 0) {
            throw new IllegalArgumentException("Invalid Join ID in mapping file: " + joinID);
        } else if (deviceJoinNumberSplit.length > 2) {
            throw new IllegalArgumentException("Join subslot more than 1 level deep (unsupported): " + joinID);
        } else {
            int joinSlot = 0;
            int joinNumber = 0;
            if(deviceJoinNumberSplit.length == 2){
                joinSlot = Integer.parseInt(deviceJoinNumberSplit[0]);
                joinNumber = Integer.parseInt(deviceJoinNumberSplit[1]);
                if (joinSlot < 0 || joinSlot > 65535) {
                    throw new IllegalArgumentException("Slot number is out of range: " + joinID);
                }
            }
            if (deviceJoinNumberSplit.length == 1) {
                joinNumber = Integer.parseInt(deviceJoinNumberSplit[0]);
            }
            //Hard keys also accept join 0 and join -1
            if(isHardkeyType && (joinNumber == 0 || joinNumber == -1)){
                //do nothing
            }
            else {
                if (joinNumber < 1 || joinNumber > 65535) {
                    throw new IllegalArgumentException("Join number is out of range: " + joinID);
                }
            }

        }
    }

    // Same forms as validateJoinNumber, but the slot part is only parsed, so it must be an integer
    // while any value passes; the join must lie from 1 to 65535, with no hardkey exceptions.
    private void validateSmartObjectJoinNumber(String joinID){
        String[] deviceJoinNumberSplit = joinID.split("\\.");
        if (deviceJoinNumberSplit.length == 0) {
            throw new IllegalArgumentException("Invalid Join ID in mapping file: " + joinID);
        } else if (deviceJoinNumberSplit.length > 2) {
            throw new IllegalArgumentException("Join smart object more than 1 level deep (unsupported): " + joinID);
        } else {
            int joinSlot = 0;
            int joinNumber = 0;
            if(deviceJoinNumberSplit.length == 2){
                joinSlot = Integer.parseInt(deviceJoinNumberSplit[0]);
                joinNumber = Integer.parseInt(deviceJoinNumberSplit[1]);
            }
            if (deviceJoinNumberSplit.length == 1) {
                joinNumber = Integer.parseInt(deviceJoinNumberSplit[0]);
            }
            if (joinNumber < 1 || joinNumber > 65535) {
                throw new IllegalArgumentException("Join number is out of range: " + joinID);
            }
        }
    }

    private boolean isSmartObjectJoin(String signalType) {
        return signalType.equals(SMART_OBJECT_DIGITAL_SIGNAL_TYPE) ||
                signalType.equals(SMART_OBJECT_ANALOG_SIGNAL_TYPE) ||
                signalType.equals(SMART_OBJECT_SERIAL_SIGNAL_TYPE);
    }

    // Union of listeners across all names, including catch-all keys, gathered in a set so each
    // listener hears a cache-state message once even when registered for many signals.
    private Set<SignalListenerInterface> getSignalListeners() {
        Set<SignalListenerInterface> allListeners = new HashSet<>();
        Collection<Map<SignalListenerInterface, Integer>> listenerMaps = this.mListenerMap.values();
        for(Map<SignalListenerInterface, Integer> item : listenerMaps){
            allListeners.addAll(item.keySet());
        }
        return allListeners;
    }

    @Override
    public String getSignalTransportVersion() {
        // Fixed version string returned for every instance.
        return "1.21";
    }

    // Gson target for one element of the response array; field names must match the JSON keys
    // exactly. With a plain new Gson() the Expose annotations have no effect, so every field is
    // read.
    @SuppressWarnings("unused")
    private class DeviceInterfaceResponseObjects {
        @Expose
        String RequestId;
        @Expose
        String Operation;
        @Expose
        JsonObject Payload;
    }

}
