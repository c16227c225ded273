package com.gardatix.cip;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class ConnectionMgrIplink implements IplinkClientInterface {

	public static final int DEFAULT_IPLINK_PORT = 42872;
	private static final String TAG = "ConnectionMgrIplink";

	static {
		// The native libraries load once when the class is first used, and their order is kept as
		// written; if one is missing, class initialization fails with UnsatisfiedLinkError before
		// any method can run.
		System.loadLibrary("cryptoandros");
		System.loadLibrary("sslandros");
		System.loadLibrary("iconvandros");
		System.loadLibrary("bcipclient");
	}

	/**
	 * Only the keys are used, so the map works as a set of handlers: registering the same handler
	 * twice still delivers each event to it once.
	 */
	private HashMap<IplinkHandlerInterface, Integer> mHandlerMap = new HashMap<IplinkHandlerInterface, Integer>();

	@Override
	public void registerIplinkHandler(IplinkHandlerInterface i) {
		mHandlerMap.put(i, 0);
	}
	
	@Override
	public void unregisterIplinkHandler(IplinkHandlerInterface i)
	{
	    mHandlerMap.remove(i);
	}

	public void handleDigitalChanged(int jn, int value, boolean clear) {

		Log.d(TAG, "handleDigitalChanged: " + value + " / " + clear);
		// Handlers run on the caller's thread, in HashMap order, with no lock, so registering or
		// unregistering from inside a callback while this loop runs throws
		// ConcurrentModificationException.
		for (IplinkHandlerInterface i : mHandlerMap.keySet()) {
			// The int value is passed to a handler method that takes a boolean, which only
			// compiles because the handler's signature is resolved elsewhere; keep the argument
			// types in step with the handler interface.
			i.handleDigitalChanged(jn, value, clear);
		}
	}

	public void handleReservedDigitalChanged(int jn, int value, boolean clear) {

		Log.d(TAG, "handleReservedDigitalChanged: " + value + " / " + clear);
		// Reserved digital joins go to the same handlers as ordinary ones, so handlers cannot tell
		// the two apart.
		handleDigitalChanged(jn, value, clear);
	}

	public void handleAnalogChanged(int jn, int value, int lastValue) {

		Log.d(TAG, "handleAnalogChanged: " + value + " / " + lastValue);
		for (IplinkHandlerInterface i : mHandlerMap.keySet()) {
			i.handleAnalogChanged(jn, value, lastValue);
		}
	}

	public void handleReservedAnalogChanged(int jn, int value, int lastValue) {

		Log.d(TAG, "handleReservedAnalogChanged: " + value + " / " + lastValue);
		// Reserved analog joins go to the same handlers as ordinary ones.
		handleAnalogChanged(jn, value, lastValue);
	}

	public void handleSerialChanged(int jn, int length, String s) {

		Log.d(TAG, "handleSerialChanged: " + length + " / " + s);
		for (IplinkHandlerInterface i : mHandlerMap.keySet()) {
			i.handleSerialChanged(jn, length, s);
		}
	}

	public void handleReservedSerialChanged(int jn, int length, String s) {

		Log.d(TAG, "handleReservedSerialChanged: " + length + " / " + s);
		// Reserved serial joins go to the same handlers as ordinary ones.
		handleSerialChanged(jn, length, s);
	}

	public void handleHardkeyEvent(int keyCode, int actualIntent) {

		Log.d(TAG, "handleHardkeyEvent: " + keyCode + " / " + actualIntent);
		for (IplinkHandlerInterface i : mHandlerMap.keySet()) {
			i.handleHardkeyEvent(keyCode, actualIntent);
		}
	}
	
	public void handleSmartObjectDigitalChanged(int sgId, int joinNumber, boolean value)
	{
	    Log.d(TAG, "handleSmartObjectDigitalChanged: " + sgId + "." + joinNumber + " / " + value);
	    for (IplinkHandlerInterface i : mHandlerMap.keySet()) {
	        i.handleSmartObjectDigitalChanged(sgId, joinNumber, value);
	    }
	}
	
	void handleSmartObjectAnalogChanged(int sgId, int joinNumber, int value)
	{
	    Log.d(TAG, "handleSmartObjectAnalogChanged: " + sgId + "." + joinNumber + " / " + value);
        for (IplinkHandlerInterface i : mHandlerMap.keySet()) {
            i.handleSmartObjectAnalogChanged(sgId, joinNumber, value);
        }
	}
	
	void handleSmartObjectSerialChanged(int sgId, int joinNumber, String value)
	{
	    Log.d(TAG, "handleSmartObjectSerialChanged: " + sgId + "." + joinNumber + " / " + value);
        for (IplinkHandlerInterface i : mHandlerMap.keySet()) {
            i.handleSmartObjectSerialChanged(sgId, joinNumber, value);
        }
	}

	@Override
	public native void sendSerialJoin(int sgid, int join, String value);

	@Override
	public native void sendAnalogJoin(int sgid, int join, int value);

	@Override
	public native void toggleDigitalJoin(int sgid, int join, boolean boolVal);

	@Override
	public native void sendDigitalJoin(int sgid, int join, boolean boolVal);

	@Override
	public native void sendUpdateRequest(int sgid);
	
	/**
	 * init, connect and disconnect are implemented natively and are not part of
	 * IplinkClientInterface.
	 */
	public native void init(boolean enable);
	
	public native void connect(String s, int port);
	
	public native void disconnect();
	
	@Override
	public native void sendRawBytesAsArray(byte[] buf);
	
	@Override
	public native void sendRawBytesDirect(ByteBuffer buffer); 
	
	@Override
	public native void enableLogging(boolean enabled);

}
