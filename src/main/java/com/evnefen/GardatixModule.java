/*
 * Exposes a React Native module named "Gardatix" that lets script code start the signal transport
 * and drive a red and a green USB LED through it. Both init and changeLed obtain the transport
 * from the factory, which keeps one shared instance, so they use the same object whichever is
 * called first. Signals are sent by name: booleans switch an LED on or off and an integer sets its
 * brightness.
 */
package com.evnefen;

import android.util.Log;

import com.gardatix.signal_transport.SignalTransportFactory;
import com.gardatix.signal_transport.SignalTransportInterface;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class GardatixModule extends ReactContextBaseJavaModule {

    public GardatixModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "Gardatix";
    }

    SignalTransportInterface mSignalTransport = null;

    @ReactMethod
    public void init(Callback callback){
        try {
            // Create SignalTransport library
            mSignalTransport = SignalTransportFactory.createSignalTransport(this.getReactApplicationContext(), 49314, false);
            String signalTransportVersion = mSignalTransport.getSignalTransportVersion();
            Log.i("Gardatix", "Library version: " + signalTransportVersion.toString());
            callback.invoke("Library version: " + signalTransportVersion);
        } catch (Exception e) {
            Log.e("Gardatix", "Gardatix error", e);
            e.printStackTrace();
            // Any failure, including a missing store library, goes back through the same callback
            // as success, as the exception's localized message.
            callback.invoke(e.getLocalizedMessage());
        }
    }

    @ReactMethod
    public void changeLed(String color){
        try {
            // Lazy creation lets changeLed work even if init was never called.
            if(mSignalTransport == null){
                mSignalTransport = SignalTransportFactory.createSignalTransport(this.getReactApplicationContext(), 49314, false);
            }

            // A null color makes the string switch throw a NullPointerException, which the catch
            // below only logs.
            switch (color){
                case "RED":
                    // The other LED is switched off in the same call so only one color is lit.
                    this.mSignalTransport.sendSignal("USB_RED_LED_CONTROL", true);
                    this.mSignalTransport.sendSignal("USB_GREEN_LED_CONTROL", false);
                    this.mSignalTransport.sendSignal("USB_RED_LED_BRIGHTNESS", convertFromPercentToJoin(100));
                    break;
                case "GREEN":
                    this.mSignalTransport.sendSignal("USB_GREEN_LED_CONTROL", true);
                    this.mSignalTransport.sendSignal("USB_RED_LED_CONTROL", false);
                    this.mSignalTransport.sendSignal("USB_GREEN_LED_BRIGHTNESS", convertFromPercentToJoin(100));
                    break;
                case "OFF":
                    this.mSignalTransport.sendSignal("USB_GREEN_LED_CONTROL", false);
                    this.mSignalTransport.sendSignal("USB_RED_LED_CONTROL", false);
                    break;
                // Unrecognized colors behave like OFF.
                default:
                    this.mSignalTransport.sendSignal("USB_GREEN_LED_CONTROL", false);
                    this.mSignalTransport.sendSignal("USB_RED_LED_CONTROL", false);
                    break;
            }
        } catch (Exception e) {
            Log.i("Gardatix", String.valueOf(e.getLocalizedMessage()));
        }
    }

    /**
     * Scales 0–100 to 0–65535 and rounds: 100 gives 65535, and 50 gives 32767.5, rounded to 32768.
     * The input is not clamped.
     */
    public int convertFromPercentToJoin(int percent) {
        return Math.round(percent / 100.0f * 65535);
    }
}
