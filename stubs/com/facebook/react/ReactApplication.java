/* Stand-in for React Native's ReactApplication (react-android's bridge is native): the application that owns the ReactNativeHost. */
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
