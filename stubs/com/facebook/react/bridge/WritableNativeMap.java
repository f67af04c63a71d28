/*
 * Stand-in for React Native's WritableNativeMap, whose real form lives in native code: keeps its
 * values in insertion order, reads numbers as JavaScript does (int from any number) and prints
 * itself as JSON, as the native map's toString does.
 */
package com.facebook.react.bridge;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A missing key in getInt or getBoolean throws NullPointerException from unboxing here, and a
 * wrong type throws ClassCastException, where React Native throws NoSuchKeyException and
 * UnexpectedNativeTypeException.
 */
public class WritableNativeMap implements WritableMap {
  private final Map<String, Object> mValues = new LinkedHashMap<>();

  @Override
  public boolean hasKey(String name) {
    return mValues.containsKey(name);
  }

  @Override
  public String getString(String name) {
    return (String) mValues.get(name);
  }

  @Override
  public int getInt(String name) {
    return ((Number) mValues.get(name)).intValue();
  }

  @Override
  public boolean getBoolean(String name) {
    return (Boolean) mValues.get(name);
  }

  @Override
  public ReadableArray getArray(String name) {
    return (ReadableArray) mValues.get(name);
  }

  @Override
  public void putString(String key, String value) {
    mValues.put(key, value);
  }

  @Override
  public void putInt(String key, int value) {
    mValues.put(key, value);
  }

  @Override
  public void putBoolean(String key, boolean value) {
    mValues.put(key, value);
  }

  @Override
  public void putArray(String key, ReadableArray value) {
    mValues.put(key, value);
  }

  void put(String key, Object value) {
    mValues.put(key, wrap(value));
  }

  static Object wrap(Object value) {
    if (value instanceof Map) return Arguments.makeNativeMap((Map<String, Object>) value);
    if (value instanceof List) return Arguments.makeNativeArray((List<?>) value);
    return value;
  }

  static String json(Object value) {
    return value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
  }

  @Override
  public String toString() {
    StringBuilder json = new StringBuilder("{");
    for (Map.Entry<String, Object> entry : mValues.entrySet()) {
      if (json.length() > 1) json.append(',');
      json.append(JSONObject.quote(entry.getKey())).append(':').append(json(entry.getValue()));
    }
    return json.append('}').toString();
  }
}
