/*
 * Keeps the React context that the package hands over before it builds the module.
 */
package com.fenririx.backgroundMode;

import com.facebook.react.bridge.ReactApplicationContext;

public class EventEmitter {
    private static ReactApplicationContext reactContext;

    public static void setup(ReactApplicationContext context) {
        reactContext = context;
    }
}
