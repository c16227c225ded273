/*
 * Drives SignalTransport over a real ConnectionMgrIplink connected to a ControlSystem on a free
 * loopback port, with a fresh connection for each test. Outgoing signals are checked as the text
 * lines the control system reads. Incoming ones are lines the control system sends, checked
 * through what RecordingListener queues. The last test feeds broken mappings to init and checks
 * the start of each refusal's message.
 */
package com.gardatix.signal_transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.gardatix.cip.ConnectionMgrIplink;
import com.gardatix.cip.IplinkHandlerInterface;
import com.gardatix.cresstore.CresStoreManager;
import com.gardatix.secure_storage.SecureStorageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Joins to and from the control system: SignalTransport on the real ConnectionMgrIplink and its
 * stand-in library.
 */
@RunWith(RobolectricTestRunner.class)
public class SignalTransportIplinkTest {
    /**
     * A signalId is join or slot.join, so 2.4 is slot 2 join 4, sent as A 2 4, and a bare 3 means
     * slot 0. SCENE drives join 6 and its interlocked join 7. A listener registered for JOIN_ALL
     * (0) and HARDKEY_ALL (-1) hears every incoming join and hardkey under generated names.
     */
    private static final String MAPPING = Mapping.of(1,
            Mapping.entry("LIGHT", "digital", "3", "bidirectional"),
            Mapping.entry("LEVEL", "analog", "2.4", "bidirectional"),
            Mapping.entry("LABEL", "serial", "5", "bidirectional"),
            Mapping.entry("SCENE", "interlock", "6", "to_platform", "\"interlockedSignalId\":\"7\""),
            Mapping.entry("POWER", "hardkey", "9", "from_platform"),
            Mapping.entry("SO_SWITCH", "so_digital", "10.1", "from_platform"),
            Mapping.entry("SO_LEVEL", "so_analog", "10.2", "from_platform"),
            Mapping.entry("SO_TEXT", "so_serial", "10.3", "from_platform"),
            Mapping.entry("JOIN_ALL", "hardkey", "0", "from_platform"),
            Mapping.entry("HARDKEY_ALL", "hardkey", "-1", "from_platform"));

    private ControlSystem control;
    private ConnectionMgrIplink iplink;
    private SignalTransport transport;

    /**
     * All transports share the test's iplink; only the mapping differs between them.
     */
    private SignalTransport newTransport(String mapping) {
        return new SignalTransport(() -> mapping, iplink, new CresStoreManager(),
                new SecureStorageManager(RuntimeEnvironment.getApplication()));
    }

    @Before
    public void connect() throws Exception {
        // Port 0 picks a free port, so tests don't clash with each other or with other processes.
        control = new ControlSystem(0);
        iplink = new ConnectionMgrIplink();
        transport = newTransport(MAPPING);
        // init parses MAPPING and must succeed here; broken mappings are tried in their own
        // transports in the last test.
        transport.init();
        iplink.connect("127.0.0.1", control.port());
        // Takes the connection iplink just opened, so every test starts connected.
        control.accept();
    }

    @After
    public void disconnect() throws Exception {
        iplink.disconnect();
        control.close();
    }

    /**
     * readLine waits up to five seconds, so a line that never comes fails with a timeout and a
     * wrong one shows as a mismatch.
     */
    private void assertReceived(String... lines) throws Exception {
        for (String line : lines) {
            assertEquals(line, control.readLine());
        }
    }

    @Test
    public void sendsSignalsByNameAndReadsBackTheCache() throws Exception {
        assertTrue(transport.sendSignal("LIGHT", true));
        assertTrue(transport.sendSignal("LEVEL", 300));
        assertTrue(transport.sendSignal("LABEL", "hello world"));
        // True on SCENE goes out as D 0 6 1. False goes out as D 0 7 1, a true on interlocked join
        // 7 rather than a false on join 6.
        assertTrue(transport.sendSignal("SCENE", true));
        assertTrue(transport.sendSignal("SCENE", false));
        transport.pulseSignal("LIGHT");
        assertReceived("D 0 3 1", "A 2 4 300", "S 0 5 hello world", "D 0 6 1", "D 0 7 1", "P 0 3 1");

        // The getters read the transport's cache of what it sent; SCENE reads false after the
        // false send.
        assertTrue(transport.getBooleanSignal("LIGHT"));
        assertEquals(300, transport.getIntegerSignal("LEVEL"));
        assertEquals("hello world", transport.getStringSignal("LABEL"));
        assertFalse(transport.getBooleanSignal("SCENE"));
    }

    @Test
    public void unknownUnsetAndMistypedSignals() {
        // Unknown names and wrong types throw IllegalArgumentException. A correctly typed signal
        // never sent or received throws UnsetPropertyException.
        assertThrows(IllegalArgumentException.class, () -> transport.getBooleanSignal("NOPE"));
        assertThrows(IllegalArgumentException.class, () -> transport.getIntegerSignal("LIGHT"));
        assertThrows(IllegalArgumentException.class, () -> transport.getStringSignal("LEVEL"));
        assertThrows(UnsetPropertyException.class, () -> transport.getStringSignal("LABEL"));
        assertThrows(UnsetPropertyException.class, () -> transport.getIntegerSignal("LEVEL"));
        // sendSignal returns false instead of throwing for a mistyped value or an unknown name.
        assertFalse(transport.sendSignal("LIGHT", 5));
        assertFalse(transport.sendSignal("LEVEL", "text"));
        assertFalse(transport.sendSignal("NOPE", true));
    }

    @Test
    public void changesFromTheControlSystemReachListenersAndCaches() throws Exception {
        RecordingListener named = new RecordingListener();
        RecordingListener all = new RecordingListener();
        // named listens by signal name; all hears changes only through the catch-all entries.
        transport.registerSignalListener(
                Arrays.asList("LIGHT", "LEVEL", "LABEL", "POWER", "SO_SWITCH", "SO_LEVEL", "SO_TEXT"), named);
        transport.registerSignalListener(Arrays.asList("JOIN_ALL", "HARDKEY_ALL"), all);

        // Incoming lines are D, A or S with slot, join and value, H with join and event, and OD,
        // OA or OS with slot, join and value for the so_ types. D 4 8 1 and H 12 1 match no mapped
        // name, so only the catch-all hears them.
        for (String line : new String[] {"D 0 3 1", "A 2 4 77", "S 0 5 some text", "H 9 2",
                "OD 10 1 1", "OA 10 2 5", "OS 10 3 so text", "D 4 8 1", "H 12 1"}) {
            control.send(line);
        }
        // named hears the mapped changes under their names in arrival order; the two unmapped
        // lines give it nothing.
        for (String call : new String[] {"boolean LIGHT true", "integer LEVEL 77", "string LABEL some text",
                "hardkey POWER 2", "boolean SO_SWITCH true", "integer SO_LEVEL 5", "string SO_TEXT so text"}) {
            assertEquals(call, named.next());
        }
        // Catch-all names are TYPE_slot.join, so A 2 4 77 becomes INT_2.4 77. The so_ types are
        // reported as the plain types, and hardkeys as HARDKEY_join with no slot.
        for (String call : new String[] {"boolean BOOL_0.3 true", "integer INT_2.4 77", "string STRING_0.5 some text",
                "hardkey HARDKEY_9 2", "boolean BOOL_10.1 true", "integer INT_10.2 5", "string STRING_10.3 so text",
                "boolean BOOL_4.8 true", "hardkey HARDKEY_12 1"}) {
            assertEquals(call, all.next());
        }
        // Incoming changes also update the cache the getters read.
        assertTrue(transport.getBooleanSignal("LIGHT"));
        assertEquals(77, transport.getIntegerSignal("LEVEL"));
        assertEquals("some text", transport.getStringSignal("LABEL"));

        // After unregistering LIGHT, named gets no call for D 0 3 0, while the catch-all and the
        // cache still see it.
        transport.unregisterSignalListener(Arrays.asList("LIGHT"), named);
        control.send("D 0 3 0");
        assertEquals("boolean BOOL_0.3 false", all.next());
        assertTrue(named.calls.isEmpty());
        assertFalse(transport.getBooleanSignal("LIGHT"));
    }

    @Test
    public void passesIplinkCallsThrough() throws Exception {
        // The join methods take slot, then join, so sendDigitalJoin(1, 2, true) goes out as D 1 2
        // 1. toggleDigitalJoin goes out as P, and raw bytes as lowercase hex after R.
        transport.sendDigitalJoin(1, 2, true);
        transport.toggleDigitalJoin(1, 2, true);
        transport.sendAnalogJoin(1, 3, 65535);
        transport.sendSerialJoin(1, 4, "text");
        transport.sendUpdateRequest(5);
        transport.sendRawBytesAsArray(new byte[] {0x01, (byte) 0xab});
        // sendRawBytesDirect takes an off-heap buffer; its three bytes appear as R 0f10ff.
        ByteBuffer direct = ByteBuffer.allocateDirect(3);
        direct.put(new byte[] {0x0f, 0x10, (byte) 0xff});
        transport.sendRawBytesDirect(direct);
        assertReceived("D 1 2 1", "P 1 2 1", "A 1 3 65535", "S 1 4 text", "U 5", "R 01ab", "R 0f10ff");

        BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        // A dynamic proxy records every IplinkHandlerInterface call as its name plus arguments, so
        // no method needs its own stub.
        IplinkHandlerInterface handler = (IplinkHandlerInterface) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IplinkHandlerInterface.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        // hashCode and equals answer by identity so register and unregister can
                        // find the handler; recording them and returning null would throw
                        // NullPointerException for their primitive results.
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            calls.add(method.getName() + " " + Arrays.toString(args));
                            return null;
                    }
                });
        // Once registered, the handler gets A 1 3 9 as handleAnalogChanged with slot 1, join 3,
        // value 9.
        transport.registerIplinkHandler(handler);
        control.send("A 1 3 9");
        assertEquals("handleAnalogChanged [1, 3, 9]", calls.poll(5, TimeUnit.SECONDS));
        // After unregistering, the two analog lines reach only the catch-all listener and calls
        // stays empty.
        transport.unregisterIplinkHandler(handler);
        RecordingListener all = new RecordingListener();
        transport.registerSignalListener(Arrays.asList("JOIN_ALL"), all);
        control.send("A 1 3 10");
        control.send("A 1 3 11");
        assertEquals("integer INT_1.3 10", all.next());
        assertEquals("integer INT_1.3 11", all.next());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void refusesMappingsThatBreakTheRules() {
        // Each case pairs a message prefix with a mapping that init must refuse with
        // IllegalArgumentException.
        String light = Mapping.entry("LIGHT", "digital", "3", "bidirectional");
        // Names and joins must be unique, and direction and type must be known words. Join 0 is
        // refused for a digital entry. Slot 70000 is out of range, and 70000.65536 as so_digital
        // is reported as a join error. An interlock needs interlockedSignalId, a cresstore id
        // can't be empty, and version 2 is newer than init accepts.
        List<String[]> cases = Arrays.asList(
                new String[] {"Duplicate signalname", Mapping.of(1, light, Mapping.entry("LIGHT", "digital", "4", "bidirectional"))},
                new String[] {"Duplicate joinID", Mapping.of(1, light, Mapping.entry("LAMP", "digital", "3", "bidirectional"))},
                new String[] {"Unknown direction", Mapping.of(1, Mapping.entry("LIGHT", "digital", "3", "sideways"))},
                new String[] {"Unknown join Type", Mapping.of(1, Mapping.entry("LIGHT", "dimmer", "3", "bidirectional"))},
                new String[] {"Join number is out of range", Mapping.of(1, Mapping.entry("LIGHT", "digital", "0", "bidirectional"))},
                new String[] {"Slot number is out of range", Mapping.of(1, Mapping.entry("LIGHT", "digital", "70000.1", "bidirectional"))},
                new String[] {"Join number is out of range", Mapping.of(1, Mapping.entry("SO", "so_digital", "70000.65536", "bidirectional"))},
                new String[] {"Interlock join value not set", Mapping.of(1, Mapping.entry("SCENE", "interlock", "6", "to_platform"))},
                new String[] {"Invalid signal ID", Mapping.of(1, Mapping.entry("ROOM", "cresstore", "", "bidirectional"))},
                new String[] {"Json file version is higher", Mapping.of(2, light)});
        for (String[] refused : cases) {
            // The mapping is the failure message, showing which case was accepted.
            IllegalArgumentException e = assertThrows(refused[1], IllegalArgumentException.class,
                    () -> newTransport(refused[1]).init());
            // Only the start of the message is compared, so details after it don't matter.
            assertTrue(e.getMessage(), e.getMessage().startsWith(refused[0]));
        }
    }
}
