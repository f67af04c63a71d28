/*
 * Registers the background-mode native module with React Native. The constructor snapshots the
 * given class's field values into the static MainBuildConfig map. createNativeModules prepares
 * EventEmitter with the React context before it builds ReactNativeNBackgroundMode. The package
 * supplies no view managers.
 */
package com.fenririx.backgroundMode;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ReactNativeNBackgroundModePackage implements ReactPackage {
    private List<NativeModule> _modules = new ArrayList();
    public static HashMap<String,Object>MainBuildConfig;
    @SuppressWarnings("unused")
    public ReactNativeNBackgroundModePackage(Class buildConfig) throws IllegalAccessException {
        // The cast holds because getClassProperties builds a HashMap. The map is static, so each
        // new package instance replaces it.
        MainBuildConfig = (HashMap<String,Object>) ObjectHelpers.getClassProperties(buildConfig);
    }

    @Override
    protected void finalize() throws Throwable {
        this._destroy();
        super.finalize();
    }

    // Drops the modules of an earlier React context, so a rebuilt context gets only its own.
    private void _destroy() {
        _modules.clear();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Arrays.<ViewManager>asList();
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        this._destroy();

        EventEmitter.setup(reactContext);

        // Appends to the instance list, emptied by _destroy above, and returns that same list.
        _modules.add(new ReactNativeNBackgroundMode(reactContext));
        return _modules;
    }
}
