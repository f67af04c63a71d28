/* Stand-in for Tray's Preferences (net.grandcentrix.tray is not served): typed reads and writes of string-stored values. */
package net.grandcentrix.tray.core;

public interface Preferences<T, S> {
  boolean put(String key, String value);

  boolean put(String key, int value);

  boolean put(String key, long value);

  boolean put(String key, float value);

  boolean put(String key, boolean value);

  String getString(String key, String defaultValue);

  int getInt(String key, int defaultValue);

  long getLong(String key, long defaultValue);

  float getFloat(String key, float defaultValue);

  boolean getBoolean(String key, boolean defaultValue);

  boolean remove(String key);
}
