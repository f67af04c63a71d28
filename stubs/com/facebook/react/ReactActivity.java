/*
 * Stand-in for React Native's ReactActivity: an AppCompatActivity that starts the application's
 * React instance on create and tells the React context which activity is current.
 */
package com.facebook.react;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.react.bridge.ReactApplicationContext;

public abstract class ReactActivity extends AppCompatActivity {
  private ReactApplicationContext mReactContext;

  protected abstract String getMainComponentName();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mReactContext = ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager().createReactContext();
    mReactContext.onHostResume(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    mReactContext.onHostResume(this);
  }

  @Override
  protected void onDestroy() {
    mReactContext.onHostDestroy(this);
    super.onDestroy();
  }
}
