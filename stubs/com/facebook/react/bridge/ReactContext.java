/*
 * Stand-in for React Native's ReactContext: knows the current activity and hands getJSModule calls
 * to the JavaScript side. Until a JavaScript side is attached, getJSModule throws, as React Native
 * does before its instance is set up.
 */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactContext extends ContextWrapper {
  /** The JavaScript side of the bridge; the host that runs the JavaScript sets it. */
  public static DeviceEventManagerModule.RCTDeviceEventEmitter javaScript;

  private Activity mCurrentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    if (javaScript == null) {
      throw new IllegalStateException("Tried to access a JS module before the React instance was fully set up");
    }
    return jsInterface.cast(javaScript);
  }

  public Activity getCurrentActivity() {
    return mCurrentActivity;
  }

  public void onHostResume(Activity activity) {
    mCurrentActivity = activity;
  }

  public void onHostDestroy(Activity activity) {
    if (mCurrentActivity == activity) {
      mCurrentActivity = null;
    }
  }
}
