/*
 * Declares the outgoing side of the join link: sending serial, analog and digital values by sgid
 * and join, requesting updates, and sending raw bytes as an array or a ByteBuffer. It also
 * registers and unregisters the handlers that receive incoming events.
 */
package com.gardatix.cip;

import java.nio.ByteBuffer;

public interface IplinkClientInterface {

	public void sendSerialJoin(int sgid, int join, String value);

	public void sendAnalogJoin(int sgid, int join, int value);

	public void toggleDigitalJoin(int sgid, int join, boolean boolVal);

	public void sendDigitalJoin(int sgid, int join, boolean boolVal);

	public void sendUpdateRequest(int sgid);
	
	public void sendRawBytesDirect(ByteBuffer buffer);
	
	public void sendRawBytesAsArray(byte[] buffer);

	public void enableLogging(boolean logRx);

	public void registerIplinkHandler(IplinkHandlerInterface i);
	
	public void unregisterIplinkHandler(IplinkHandlerInterface i);
}
