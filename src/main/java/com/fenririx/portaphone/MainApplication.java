/*
 * Sets up the React Native host for the whole app. It builds the package list from autolinking
 * plus two manually added packages, loads the JavaScript bundle from the "index" module, and
 * initialises analytics and SoLoader at start-up. It also overrides registerReceiver so that, on
 * API 34+ with target 34+, every receiver registered through this application context with the
 * two-argument form is marked not exported.
 */
package com.fenririx.portaphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.webkit.WebView;

import androidx.multidex.MultiDexApplication;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;
import com.fenririx.backgroundMode.Analytics;
import com.fenririx.backgroundMode.ReactNativeNBackgroundModePackage;
import com.th3rdwave.safeareacontext.SafeAreaContextPackage;

import java.util.List;

public class MainApplication extends MultiDexApplication implements ReactApplication {

  @Override
  public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    // Apps targeting API 34 must declare an export flag for context-registered receivers. Such
    // receivers still get broadcasts sent by the app itself, but not those from other apps.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      return super.registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
    } else {
      return super.registerReceiver(receiver, filter);
    }
  }
  private final ReactNativeHost mReactNativeHost =
      new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
          // Developer support follows BuildConfig.DEBUG, so the packager and dev menu are off in
          // this release build.
          return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
          @SuppressWarnings("UnnecessaryLocalVariable")
          List<ReactPackage> packages = new PackageList(this).getPackages();
          // Packages that cannot be autolinked yet can be added manually here.

          try {
            packages.add(new SafeAreaContextPackage());
            packages.add(new ReactNativeNBackgroundModePackage(BuildConfig.class));
          } catch (Exception e) {
          }

          return packages;
        }

        @Override
        protected String getJSMainModuleName() {
          return "index";
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    // SoLoader is initialised before any React Native native code runs; WebView debugging is
    // enabled only in debug builds.
    Analytics.init(this);
    super.onCreate();
    SoLoader.init(this, /* native exopackage */ false);
    if (BuildConfig.DEBUG && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      WebView.setWebContentsDebuggingEnabled(true);
    }
    initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
  }

  private static void initializeFlipper(
      Context context, ReactInstanceManager reactInstanceManager) {
  }
}
