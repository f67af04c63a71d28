/*
 * Stand-in for React Native's ReactInstanceManager: creates the ReactApplicationContext once and
 * asks every package for its native modules with it, as the bridge does when it starts.
 */
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
  private final Application mApplication;
  private final List<ReactPackage> mPackages;
  private final List<NativeModule> mModules = new ArrayList<>();
  private ReactApplicationContext mCurrentReactContext;

  ReactInstanceManager(Application application, List<ReactPackage> packages) {
    mApplication = application;
    mPackages = packages;
  }

  public synchronized ReactApplicationContext createReactContext() {
    if (mCurrentReactContext == null) {
      mCurrentReactContext = new ReactApplicationContext(mApplication);
      for (ReactPackage reactPackage : mPackages) {
        mModules.addAll(reactPackage.createNativeModules(mCurrentReactContext));
      }
    }
    return mCurrentReactContext;
  }

  public ReactApplicationContext getCurrentReactContext() {
    return mCurrentReactContext;
  }

  public List<NativeModule> getNativeModules() {
    return mModules;
  }
}
