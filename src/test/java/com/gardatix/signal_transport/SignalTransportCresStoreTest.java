/*
 * Exercises SignalTransport's CresStore paths end to end. start builds a panel client that records
 * DeviceInterfaceRequest values, then a transport whose mapping puts a signal on each CresStore
 * interface (Direct, CPH, DeviceInterface) plus a to_platform one, and registers a listener. Tests
 * write through the transport and read with the panel, or write with the panel and read through
 * the transport and the listener. DeviceInterface traffic is checked as JSON request and response
 * documents paired by RequestId.
 */
package com.gardatix.signal_transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.gardatix.cip.ConnectionMgrIplink;
import com.gardatix.cresstore.CresStoreInterfaceType;
import com.gardatix.cresstore.CresStoreManager;
import com.gardatix.cresstoreredis.CresStoreClientCallback;
import com.gardatix.cresstoreredis.CresStoreException;
import com.gardatix.cresstoreredis.CresStoreWrapper;
import com.gardatix.secure_storage.SecureStorageManager;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * CresStore signals: SignalTransport on the real CresStoreManager and the stand-in store, with a
 * second client playing the panel's services. A transport's wrapper lives on to the end of the
 * JVM, and four may live at once, so no more than three tests start a transport.
 */
@RunWith(RobolectricTestRunner.class)
public class SignalTransportCresStoreTest {
    /**
     * LIGHT is a digital join that the CresStore reads must refuse. The others name store paths
     * with slashes, which become nested objects: Device/Room/Temperature is read back at
     * {"Device":{"Room":{"Temperature":{}}}}.
     */
    private static final String MAPPING = Mapping.of(1,
            Mapping.entry("LIGHT", "digital", "3", "bidirectional"),
            Mapping.entry("TEMPERATURE", "cresstore", "Device/Room/Temperature", "bidirectional", "\"cresStoreInterface\":\"Direct\""),
            Mapping.entry("MODE", "cresstore", "Device/Room/Mode", "bidirectional", "\"cresStoreInterface\":\"CPH\""),
            Mapping.entry("VOLUME", "cresstore", "Device/Audio/Volume", "bidirectional", "\"cresStoreInterface\":\"DeviceInterface\""),
            Mapping.entry("POWER", "cresstore", "Device/Display/Power", "to_platform", "\"cresStoreInterface\":\"DeviceInterface\""));

    private CresStoreWrapper panel;
    /**
     * Filled from the panel's subscription callback, which may run on another thread, hence a
     * concurrent queue.
     */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private SignalTransport transport;
    private final RecordingListener listener = new RecordingListener();

    /** The panel's client, recording the DeviceInterface requests, then the transport joined as the factory joins it. */
    private void start() throws Exception {
        // The panel subscribes before the transport exists, so requests sent during start are
        // already recorded.
        panel = CresStoreWrapper.createInstance();
        panel.subscribeCallback("{\"DeviceInterfaceRequest\":{}}", new CresStoreClientCallback() {
            @Override
            public void update(String newValue) {
                requests.add(newValue);
            }

            @Override
            public void onError() {
            }
        });
        CresStoreManager cresStore = new CresStoreManager();
        // init must come before any store call; the last test shows each one throws
        // CresStoreException until then.
        cresStore.init();
        transport = new SignalTransport(() -> MAPPING, new ConnectionMgrIplink(), cresStore,
                new SecureStorageManager(RuntimeEnvironment.getApplication()));
        transport.init();
        // The subscription covers the whole Device tree, under which every mapped cresstore path
        // lies.
        cresStore.subscribe("{\"Device\":{}}");
        // MODE is not registered, so no test expects a listener call for it.
        transport.registerSignalListener(Arrays.asList("TEMPERATURE", "VOLUME", "POWER"), listener);
    }

    @After
    public void stopPanel() {
        if (panel != null) {
            panel.dispose();
        }
    }

    /**
     * Wraps a payload as one DeviceTelemetry entry for target Device, the form in which
     * DeviceInterface values arrive unasked.
     */
    private static String telemetry(String payload) {
        return "{\"DeviceTelemetry\":{\"Telemetry\":[{\"TargetObject\":\"Device\",\"Payload\":" + payload + "}]}}";
    }

    /**
     * A reply addressed to GardatixSignalTransport, carrying the RequestId of the request it
     * answers.
     */
    private static String response(String requestId, String operation, String payload) {
        return "{\"DeviceInterfaceResponse\":{\"GardatixSignalTransport\":{\"Responses\":[{\"RequestId\":\""
                + requestId + "\",\"Operation\":\"" + operation + "\",\"Payload\":" + payload + "}]}}}";
    }

    /**
     * Compares parsed JSON, so member order and spacing don't matter; every request must carry
     * Version 2.0.
     */
    private static void assertRequest(String requestId, String operation, String payload, String json) {
        assertEquals(JsonParser.parseString("{\"DeviceInterfaceRequest\":{\"GardatixSignalTransport\":{\"Requests\":[{\"RequestId\":\""
                + requestId + "\",\"Operation\":\"" + operation + "\",\"Payload\":" + payload + "}]},\"Version\":\"2.0\"}}"),
                JsonParser.parseString(json));
    }

    @Test
    public void sendsThroughEachInterfacePublishesAndReadsLiveValues() throws Exception {
        start();
        // Drops the GetPartial sent during start, so the poll below sees the SetPartial for POWER.
        requests.clear();
        assertTrue(transport.sendSignal("TEMPERATURE", 21));
        // Direct writes land in the live tree at once; get(true, ...) reads the live value and
        // returns 21 as text.
        assertEquals("21", panel.get(true, "{\"Device\":{\"Room\":{\"Temperature\":{}}}}"));
        transport.enableLogging(true);
        assertTrue(transport.sendSignal("TEMPERATURE", ""));
        // An empty string is stored as the JSON string "", not removed.
        assertEquals("\"\"", panel.get(true, "{\"Device\":{\"Room\":{\"Temperature\":{}}}}"));
        assertTrue(transport.sendSignal("MODE", "auto"));
        // CPH writes go to the Pending tree, read with get(false, ...), not to the live value.
        assertEquals("auto", panel.get(false, "{\"Pending\":{\"Device\":{\"Room\":{\"Mode\":{}}}}}"));
        assertTrue(transport.sendSignal("POWER", true));
        // POWER is to_platform on DeviceInterface, so the send becomes SetPartial request 1,
        // numbered after the GetPartial 0 sent at start.
        assertRequest("1", "SetPartial", "{\"Device\":{\"Display\":{\"Power\":true}}}", requests.poll());
        // publishCresStore writes raw JSON at any path, even one no signal maps, such as
        // Brightness.
        assertTrue(transport.publishCresStore("{\"Device\":{\"Display\":{\"Brightness\":80}}}"));
        assertEquals("80", panel.get(true, "{\"Device\":{\"Display\":{\"Brightness\":{}}}}"));

        panel.set("{\"Device\":{\"Room\":{\"Temperature\":\"warm\"},\"Lobby\":{\"Lights\":{\"Level\":3}}}}", false);
        assertEquals("warm", transport.getCresStoreSignal("TEMPERATURE"));
        // A path lookup returns the subtree as compact JSON.
        assertEquals("{\"Level\":3}", transport.getCresstoreFromSignalPath("{\"Device\":{\"Lobby\":{\"Lights\":{}}}}"));
        // MODE, on CPH, and LIGHT, a digital join, both throw on getCresStoreSignal.
        assertThrows(CresStoreException.class, () -> transport.getCresStoreSignal("MODE"));
        assertThrows(CresStoreException.class, () -> transport.getCresStoreSignal("LIGHT"));
    }

    @Test
    public void updatesReachListenersOnlyFromTheSourceOfTheirInterface() throws Exception {
        start();
        // Only Direct values come straight from the tree. Temperature 22 is delivered. Volume 40,
        // set directly, is dropped because VOLUME is on DeviceInterface and takes values only from
        // telemetry, so 45 arrives. Temperature 23 in the telemetry is dropped.
        panel.set("{\"Device\":{\"Room\":{\"Temperature\":22}}}", false);
        panel.set("{\"Device\":{\"Audio\":{\"Volume\":40}}}", false);
        panel.set(telemetry("{\"Device\":{\"Audio\":{\"Volume\":45},\"Room\":{\"Temperature\":23}}}"), false);
        // Checked without waiting, so each set must have finished its callbacks before it returns.
        assertEquals(Arrays.asList("cresstore TEMPERATURE 22", "cresstore VOLUME 45"), new ArrayList<>(listener.calls));
    }

    @Test
    public void deviceInterfaceRoundTrip() throws Exception {
        start();
        // Start sent GetPartial request 0 for VOLUME's path and nothing else.
        assertRequest("0", "GetPartial", "{\"Device\":{\"Audio\":{\"Volume\":{}}}}", requests.poll());
        assertTrue(requests.isEmpty());
        // Until the response arrives there is no cached value, so the read gives null rather than
        // throwing.
        assertNull(transport.getCresStoreSignal("VOLUME"));

        // Response 0 fills the cache with 30. The listener is told only that the cache is current;
        // no value call comes for a response.
        panel.set(response("0", "GetPartial", "{\"Device\":{\"Audio\":{\"Volume\":30}}}"), false);
        assertEquals("30", transport.getCresStoreSignal("VOLUME"));
        assertEquals("cache cresstore true", listener.next());

        // A send marks the cache stale until a reply. Request 1 is answered with StatusId -3,
        // whose StatusInfo reaches the listener as the error detail.
        assertTrue(transport.sendSignal("VOLUME", 50));
        assertEquals("cache cresstore false", listener.next());
        panel.set(response("1", "SetPartial",
                "{\"Actions\":[{\"TargetObject\":\"Audio\",\"Results\":[{\"StatusId\":-3,\"StatusInfo\":\"Volume locked\"}]}]}"), false);
        assertEquals("error VOLUME Volume locked", listener.next());
        // Telemetry then brings the value back, after which the cache is current again and nothing
        // more is queued.
        panel.set(telemetry("{\"Device\":{\"Audio\":{\"Volume\":30}}}"), false);
        assertEquals("cresstore VOLUME 30", listener.next());
        assertEquals("cache cresstore true", listener.next());
        assertTrue(listener.calls.isEmpty());
    }

    @Test
    public void refusesCallsBeforeInitEmptyNamesAndAFifthClient() throws Exception {
        // A manager without init: each of the five calls below must throw with the same message.
        CresStoreManager manager = new CresStoreManager();
        String filter = "{\"Device\":{}}";
        for (ThrowingRunnable call : new ThrowingRunnable[] {() -> manager.subscribe(filter), () -> manager.set(filter),
                () -> manager.get(filter, true), () -> manager.getSignal("Device/Room", true),
                () -> manager.getDeviceInterfaceSignal("Device/Room")}) {
            assertEquals("CresStoreWrapper is not initialized", assertThrows(CresStoreException.class, call).getMessage());
        }
        // The empty name is checked before initialisation, so it fails with its own message.
        assertEquals("Signal Name Invalid In Construction", assertThrows(CresStoreException.class,
                () -> manager.sendSignal("", 1, CresStoreInterfaceType.Direct)).getMessage());

        List<CresStoreWrapper> created = new ArrayList<>();
        // The count includes wrappers still alive from earlier tests. The loop fills up to the
        // limit, the next creation must throw, and only the wrappers made here are disposed.
        while (CresStoreWrapper.getSize() < CresStoreWrapper.MAX_INSTANCE_AMOUNT) {
            created.add(CresStoreWrapper.createInstance());
        }
        assertThrows(CresStoreException.class, CresStoreWrapper::createInstance);
        created.forEach(CresStoreWrapper::dispose);
    }
}
