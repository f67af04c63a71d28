/* Stand-in for React Native's DeviceEventManagerModule: RCTDeviceEventEmitter is the JavaScript side that receives device events. */
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {
  public interface RCTDeviceEventEmitter {
    void emit(String eventName, Object data);
  }
}
