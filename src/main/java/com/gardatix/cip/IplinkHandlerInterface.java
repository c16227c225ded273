/*
 * Callback contract for incoming join events: digital, analog and serial changes, hardkey events,
 * and smart object changes. Each is keyed by sgId and join number, except hardkeys, which carry a
 * key code and an intent value.
 */
package com.gardatix.cip;

public interface IplinkHandlerInterface {
	public void handleDigitalChanged(int sgId, int JoinNumber, boolean newVal);

	public void handleAnalogChanged(int sgId, int JoinNumber, int newVal);

	public void handleSerialChanged(int sgId, int JoinNumber, String newVal);
	
	public void handleHardkeyEvent(int keyCode, int actualIntent);
	
	public void handleSmartObjectDigitalChanged(int sgId, int JoinNumber, boolean newVal);

    public void handleSmartObjectAnalogChanged(int sgId, int JoinNumber, int newVal);
    
    public void handleSmartObjectSerialChanged(int sgId, int JoinNumber, String newVal);
}
