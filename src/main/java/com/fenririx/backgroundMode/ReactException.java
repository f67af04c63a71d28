/*
 * An Exception that carries a React WritableMap of details, read through getDetails.
 */
package com.fenririx.backgroundMode;

import com.facebook.react.bridge.WritableMap;

class ReactException extends Exception {
    private WritableMap _details;
    WritableMap getDetails() {
        return _details;
    }
}
