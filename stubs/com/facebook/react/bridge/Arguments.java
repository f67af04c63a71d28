/* Stand-in for React Native's Arguments: makes the maps and arrays that cross the bridge. */
package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

public class Arguments {
  public static WritableMap createMap() {
    return new WritableNativeMap();
  }

  public static WritableNativeMap makeNativeMap(Map<String, Object> values) {
    WritableNativeMap map = new WritableNativeMap();
    for (Map.Entry<String, Object> entry : values.entrySet()) {
      map.put(entry.getKey(), entry.getValue());
    }
    return map;
  }

  public static WritableNativeArray makeNativeArray(List<?> values) {
    WritableNativeArray array = new WritableNativeArray();
    for (Object value : values) {
      array.push(value);
    }
    return array;
  }
}
