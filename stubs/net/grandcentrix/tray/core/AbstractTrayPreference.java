/*
 * Stand-in for Tray's AbstractTrayPreference over Android's SharedPreferences. Like Tray, it
 * stores every value as text, so a value put as one number type can be read as another, and
 * writes are committed before put returns, so other threads read them at once.
 */
package net.grandcentrix.tray.core;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class AbstractTrayPreference<S> implements Preferences<TrayItem, S> {
  private final SharedPreferences mStore;

  protected AbstractTrayPreference(Context context, String module) {
    mStore = context.getSharedPreferences(module, Context.MODE_PRIVATE);
  }

  @Override
  public boolean put(String key, String value) {
    return mStore.edit().putString(key, value).commit();
  }

  @Override
  public boolean put(String key, int value) {
    return put(key, String.valueOf(value));
  }

  @Override
  public boolean put(String key, long value) {
    return put(key, String.valueOf(value));
  }

  @Override
  public boolean put(String key, float value) {
    return put(key, String.valueOf(value));
  }

  @Override
  public boolean put(String key, boolean value) {
    return put(key, String.valueOf(value));
  }

  @Override
  public String getString(String key, String defaultValue) {
    return mStore.getString(key, defaultValue);
  }

  @Override
  public int getInt(String key, int defaultValue) {
    String value = mStore.getString(key, null);
    return value == null ? defaultValue : Integer.parseInt(value);
  }

  @Override
  public long getLong(String key, long defaultValue) {
    String value = mStore.getString(key, null);
    return value == null ? defaultValue : Long.parseLong(value);
  }

  @Override
  public float getFloat(String key, float defaultValue) {
    String value = mStore.getString(key, null);
    return value == null ? defaultValue : Float.parseFloat(value);
  }

  @Override
  public boolean getBoolean(String key, boolean defaultValue) {
    String value = mStore.getString(key, null);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  @Override
  public boolean remove(String key) {
    return mStore.edit().remove(key).commit();
  }
}
