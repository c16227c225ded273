/*
 * Gives React Native one new GardatixModule on each createNativeModules call and no view managers,
 * so this package adds just the one native module and no UI.
 */
package com.evnefen;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers GardatixModule with React Native, so that the app's JavaScript reaches it as Gardatix.
 */
public class GardatixPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a fresh module around the given context, so two calls give two separate
        // modules.
        return Collections.<NativeModule>singletonList(new GardatixModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
