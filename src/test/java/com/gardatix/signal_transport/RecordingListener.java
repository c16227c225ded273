/*
 * Test listener that turns each SignalListenerInterface callback into one line of text, headed by
 * a short word such as boolean, cache or error, and queues it. Tests compare lines with next or
 * inspect calls directly. The queue is thread-safe, so callbacks on the transport's delivering
 * thread and reads on the test thread can overlap.
 */
package com.gardatix.signal_transport;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Records each call as "method name value", in the order the calls come. */
public class RecordingListener implements SignalListenerInterface {
    /**
     * Public so tests can check that it is empty or copy it in arrival order.
     */
    public final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

    /** The next call, waiting for it up to five seconds; null if none came. */
    public String next() throws InterruptedException {
        // poll removes what it returns, so each call is seen once. The wait still catches a change
        // delivered on another thread.
        return calls.poll(5, TimeUnit.SECONDS);
    }

    @Override
    public void handleBooleanSignalChange(String signalName, boolean value) {
        calls.add("boolean " + signalName + " " + value);
    }

    @Override
    public void handleIntegerSignalChange(String signalName, int value) {
        calls.add("integer " + signalName + " " + value);
    }

    @Override
    public void handleStringSignalChange(String signalName, String value) {
        calls.add("string " + signalName + " " + value);
    }

    @Override
    public void handleHardkeySignalChange(String signalName, int event) {
        calls.add("hardkey " + signalName + " " + event);
    }

    @Override
    public void handleCresstoreSignalChange(String signalName, String value) {
        calls.add("cresstore " + signalName + " " + value);
    }

    @Override
    public void handleTransportCacheState(String signalType, boolean isCurrent) {
        // Keyed by signal type, not name, so it reads like "cache cresstore true".
        calls.add("cache " + signalType + " " + isCurrent);
    }

    @Override
    public void handleDeviceInterfaceError(String signalName, String errorDetail) {
        calls.add("error " + signalName + " " + errorDetail);
    }
}
