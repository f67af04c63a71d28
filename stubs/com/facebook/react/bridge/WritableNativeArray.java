/* Stand-in for React Native's WritableNativeArray: keeps its values in order and prints itself as JSON. */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/**
 * Values sit in a Java list rather than native memory; toString quotes strings and prints any
 * other value with String.valueOf.
 */
public class WritableNativeArray implements WritableArray {
  private final List<Object> mValues = new ArrayList<>();

  @Override
  public int size() {
    return mValues.size();
  }

  @Override
  public boolean getBoolean(int index) {
    return (Boolean) mValues.get(index);
  }

  @Override
  public void pushBoolean(boolean value) {
    mValues.add(value);
  }

  void push(Object value) {
    mValues.add(WritableNativeMap.wrap(value));
  }

  @Override
  public String toString() {
    StringBuilder json = new StringBuilder("[");
    for (Object value : mValues) {
      if (json.length() > 1) json.append(',');
      json.append(WritableNativeMap.json(value));
    }
    return json.append(']').toString();
  }
}
