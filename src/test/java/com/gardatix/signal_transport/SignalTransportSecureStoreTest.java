/*
 * Runs SignalTransport's securestore path. Each test builds an initialised SecureStorageManager
 * and a transport over it, then writes, reads and deletes tagged values and checks what a bad tag
 * and a non-securestore signal give. The last test goes through SignalTransportFactory instead,
 * with a ControlSystem for it to connect to.
 */
package com.gardatix.signal_transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.gardatix.cip.ConnectionMgrIplink;
import com.gardatix.cresstore.CresStoreManager;
import com.gardatix.secure_storage.SecureStorageManager;
import com.gardatix.securestorage.SecureStorageStatus;
import com.gardatix.securestorage.SecureStorageWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Secure store signals: SignalTransport on the real SecureStorageManager and the stand-in library,
 * which keeps its files under the SECURE_STORAGE_DIR that the build sets for the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class SignalTransportSecureStoreTest {
    private static final String MAPPING = Mapping.of(1,
            Mapping.entry("LIGHT", "digital", "3", "bidirectional"),
            Mapping.entry("API_KEY", "securestore", "apiKey", "bidirectional"),
            Mapping.entry("BAD_KEY", "securestore", "api.key", "bidirectional"));

    /**
     * The manager's init runs before the transport is built; every call makes a fresh pair.
     */
    private SignalTransport newTransport() throws Exception {
        SecureStorageManager secureStorage = new SecureStorageManager(RuntimeEnvironment.getApplication());
        secureStorage.init();
        SignalTransport transport = new SignalTransport(() -> MAPPING, new ConnectionMgrIplink(), new CresStoreManager(), secureStorage);
        transport.init();
        return transport;
    }

    @Test
    public void writesReadsAndDeletes() throws Exception {
        SignalTransport transport = newTransport();
        assertTrue(transport.sendSignal("API_KEY", "text"));
        assertEquals("text", transport.getSecureStoreSignal("API_KEY"));
        // A second transport reads the same value, so it is kept in the store, not in the
        // transport.
        assertEquals("text", newTransport().getSecureStoreSignal("API_KEY"));
        // A null value deletes the entry; reading it afterwards gives an empty string.
        assertTrue(transport.sendSignal("API_KEY", (String) null));
        assertEquals("", transport.getSecureStoreSignal("API_KEY"));
    }

    @Test
    public void refusesInvalidTagsAndOtherSignals() throws Exception {
        SignalTransport transport = newTransport();
        // A tag with a dot is refused for both writing and deleting, and the library's own delete
        // returns SS_WRITEERROR for it.
        assertFalse(transport.sendSignal("BAD_KEY", "text"));
        assertFalse(transport.sendSignal("BAD_KEY", (String) null));
        assertEquals(SecureStorageStatus.SS_WRITEERROR, SecureStorageWrapper.delete("api.key"));
        // These reads don't throw: a tag that can't be read and a signal that isn't securestore
        // both give an empty string.
        assertEquals("", transport.getSecureStoreSignal("BAD_KEY"));
        assertEquals("", transport.getSecureStoreSignal("LIGHT"));
    }

    @Test
    public void factoryWithSecureStorageBuildsFromTheBundledMapping() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (ControlSystem control = new ControlSystem(0)) {
            // With these flags the factory connects to the given port and uses the bundled
            // mapping, in which USB_GREEN_LED_BRIGHTNESS is analog join 2 at slot 0.
            SignalTransportInterface transport = SignalTransportFactory.createSignalTransport(context, control.port(), false, true, true);
            control.accept();
            assertTrue(transport.sendSignal("USB_GREEN_LED_BRIGHTNESS", 65535));
            assertEquals("A 0 2 65535", control.readLine());
            // A later call with another port and flags returns the same instance, so the factory
            // keeps its first transport.
            assertSame(transport, SignalTransportFactory.createSignalTransport(context, 1, true));
        }
    }
}
