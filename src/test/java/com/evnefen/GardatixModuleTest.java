/*
 * Drives GardatixModule as React Native would, taking it from GardatixPackage. It checks what init
 * hands its callback and which join lines changeLed sends to a ControlSystem on fixed port 49314.
 * One ControlSystem serves the whole class: it is opened before the first test and closed after
 * the last.
 */
package com.evnefen;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.ReactApplicationContext;
import com.gardatix.signal_transport.ControlSystem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The module's init and changeLed, through GardatixPackage, with the control system on the port
 * the module names.
 */
@RunWith(RobolectricTestRunner.class)
public class GardatixModuleTest {
    private static ControlSystem control;

    @BeforeClass
    public static void listen() throws Exception {
        // The port is fixed rather than 0 because the test cannot tell the module a port. If 49314
        // is already bound, listen throws and every test in the class fails.
        control = new ControlSystem(49314);
    }

    @AfterClass
    public static void close() throws Exception {
        control.close();
    }

    private static GardatixModule newModule() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        return (GardatixModule) new GardatixPackage().createNativeModules(context).get(0);
    }

    @Test
    public void initAnswersTheVersionOnce() {
        List<List<Object>> answers = new ArrayList<>();
        // The callback keeps each invocation's arguments, so the assertion below proves init
        // answered once with exactly one argument.
        newModule().init(args -> answers.add(Arrays.asList(args)));
        assertEquals(Arrays.asList(Arrays.asList("Library version: 1.21")), answers);
    }

    @Test
    public void changeLedSendsTheLedJoins() throws Exception {
        GardatixModule gardatix = newModule();
        for (String color : new String[] {"RED", "GREEN", "OFF", "BLUE"}) {
            gardatix.changeLed(color);
        }
        // accept returns at once if an earlier call already took the connection.
        control.accept();
        // RED gives D 0 1 1, D 0 2 0, A 0 1 65535 and GREEN mirrors it on join 2. OFF and BLUE
        // both give D 0 2 0, D 0 1 0, so an unlisted colour acts as off.
        for (String line : new String[] {"D 0 1 1", "D 0 2 0", "A 0 1 65535", "D 0 2 1", "D 0 1 0", "A 0 2 65535",
                "D 0 2 0", "D 0 1 0", "D 0 2 0", "D 0 1 0"}) {
            assertEquals(line, control.readLine());
        }
    }
}
