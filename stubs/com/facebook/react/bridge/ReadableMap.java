/* Stand-in for React Native's ReadableMap. */
package com.facebook.react.bridge;

/**
 * Has fewer getters than React Native's ReadableMap, which also offers getDouble, getMap and
 * isNull.
 */
public interface ReadableMap {
  boolean hasKey(String name);

  String getString(String name);

  int getInt(String name);

  boolean getBoolean(String name);

  ReadableArray getArray(String name);
}
