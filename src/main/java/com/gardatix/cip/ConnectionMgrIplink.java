/*
 * Bridges a native client library to Java. Outgoing join values, update requests and raw bytes go
 * straight to native methods. Incoming digital, analog, serial, hardkey and smart object events
 * arrive through the handle methods and fan out to every registered IplinkHandlerInterface. The
 * set of registered handlers is the only Java state shared between the two directions. Each
 * incoming event is logged at debug level before dispatch, and the reserved variants are folded
 * into the ordinary ones.
 */
package com.gardatix.cip;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;

public class ConnectionMgrIplink implements IplinkClientInterface {

	public static final int DEFAULT_IPLINK_PORT = 42872;
	private static final String TAG = "ConnectionMgrIplink";

	static {
		// The four native libraries load once, when the class initializes, and the native methods
		// below can only link after this. If any library is missing, loadLibrary throws
		// UnsatisfiedLinkError and the class cannot be used.
		System.loadLibrary("cryptoandros");
		System.loadLibrary("sslandros");
		System.loadLibrary("iconvandros");
		System.loadLibrary("bcipclient");
	}

	/**
	 * Handlers are held as map keys, so registering the same handler twice keeps one entry and a
	 * single removal drops it. The value stored is always 0. Dispatch follows HashMap order, which
	 * is unspecified.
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

	public void handleDigitalChanged(int sgId, int joinNumber, boolean value) {

		Log.d(TAG, "handleDigitalChanged: " + joinNumber + " / " + value);
		for (IplinkHandlerInterface i : mHandlerMap.keySet()) {
			i.handleDigitalChanged(sgId, joinNumber, value);
		}
	}

	public void handleReservedDigitalChanged(int sgId, int joinNumber, boolean value) {

		Log.d(TAG, "handleReservedDigitalChanged: " + joinNumber + " / " + value);
		// The reserved event is passed on as an ordinary digital change with the same sgId and
		// join, so handlers cannot tell the two apart. The analog and serial reserved methods do
		// the same.
		handleDigitalChanged(sgId, joinNumber, value);
	}

	public void handleAnalogChanged(int sgId, int joinNumber, int value) {

		Log.d(TAG, "handleAnalogChanged: " + joinNumber + " / " + value);
		for (IplinkHandlerInterface i : mHandlerMap.keySet()) {
			i.handleAnalogChanged(sgId, joinNumber, value);
		}
	}

	public void handleReservedAnalogChanged(int sgId, int joinNumber, int value) {

		Log.d(TAG, "handleReservedAnalogChanged: " + joinNumber + " / " + value);
		handleAnalogChanged(sgId, joinNumber, value);
	}

	public void handleSerialChanged(int sgId, int joinNumber, String value) {

		Log.d(TAG, "handleSerialChanged: " + joinNumber + " / " + value);
		for (IplinkHandlerInterface i : mHandlerMap.keySet()) {
			i.handleSerialChanged(sgId, joinNumber, value);
		}
	}

	public void handleReservedSerialChanged(int sgId, int joinNumber, String value) {

		Log.d(TAG, "handleReservedSerialChanged: " + joinNumber + " / " + value);
		handleSerialChanged(sgId, joinNumber, value);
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

	/**
	 * Outgoing calls run entirely in native code and do not touch mHandlerMap.
	 */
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
	
	public native void init(boolean enable);
	
	public native void connect(String host, int port);
	
	public native void disconnect();
	
	@Override
	public native void sendRawBytesAsArray(byte[] buf);
	
	@Override
	public native void sendRawBytesDirect(ByteBuffer buffer); 
	
	@Override
	public native void enableLogging(boolean enabled);

}
