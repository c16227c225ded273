package com.evnefen;

import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * Plays React Native's part, and no more, so that a person can start the module (README, "Start"):
 * takes the module from the app's GardatixPackage, calls init with a callback that prints what it
 * is given, then changeLed for each colour of the system property colors, as the app's
 * JavaScript would. The default test run doesn't pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class GardatixExample {

    @Test
    public void run() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // The package's list holds only this one module, so index 0 is the GardatixModule.
        GardatixModule gardatix = (GardatixModule) new GardatixPackage().createNativeModules(context).get(0);
        // The callback only prints; the module answers init once, with the library version string.
        gardatix.init(args -> System.out.println("Gardatix.init answered: " + Arrays.toString(args)));
        // Choose the colours with -Dcolors=GREEN,OFF; without it the run sends RED, GREEN, then
        // OFF.
        for (String color : System.getProperty("colors", "RED,GREEN,OFF").split(",")) {
            System.out.println("Gardatix.changeLed(\"" + color + "\")");
            gardatix.changeLed(color);
        }
    }
}
