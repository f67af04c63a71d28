/*
 * Walks through MainActivity's permission flow and the module's permission calls on a launched
 * app. Launch marks the app active and asks for notifications, and a denial with rationale is not
 * asked again on resume. Results for request codes 326 and 999 become bluetoothState and
 * geoLocalisationState events. The module's microphone, BLE and doze calls raise requests 997 and
 * 326 and the battery-optimization screen. The test ends with the location-settings intent, the
 * configuration broadcast and PermissionHelperActivity reporting through a ResultReceiver.
 */
package com.fenririx.portaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.Settings;

import com.fenririx.backgroundMode.PermissionUtils.PermissionHelperActivity;
import com.fenririx.backgroundMode.mainlibre.BadgeBLEService;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** MainActivity's prompts and request codes, the module's permission calls and the helper activity. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
  /**
   * Reads the most recent permission request recorded for the harness's MainActivity.
   */
  private static ShadowActivity.PermissionsRequest lastRequest(AppHarness harness) {
    return shadowOf(harness.activity.get()).getLastRequestedPermission();
  }

  @Test
  public void promptsRequestCodesAndResults() throws Exception {
    try (AppHarness harness = new AppHarness().launch()) {
      MainActivity activity = harness.activity.get();
      assertEquals(true, harness.preferences.getBoolean("app_state_active", false));
      assertEquals(Manifest.permission.POST_NOTIFICATIONS, lastRequest(harness).requestedPermissions[0]);
      // Denied once, the resume after the dialog does not ask again.
      ShadowActivity.PermissionsRequest asked = lastRequest(harness);
      // Setting the rationale flag to true models a user who has denied the dialog once.
      shadowOf(harness.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
      activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
      harness.activity.pause().resume();
      // assertSame shows that no new request object was recorded after the pause and resume.
      assertSame(asked, lastRequest(harness));

      // 326: Bluetooth, granted when the first permission is; 999: location, refused or cancelled.
      activity.onRequestPermissionsResult(326, new String[] {"a", "b"}, new int[] {0, -1});
      // Grant results 0 and -1 for code 326 produce a bluetoothState event of false.
      assertTrue(harness.events.contains("bluetoothState {\"bluetoothState\":false}"));
      // Clearing the events lets the next assertion compare the whole list.
      harness.events.clear();
      // These four calls for code 999 give exactly three events, checked in order below.
      activity.onRequestPermissionsResult(999, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {-1});
      activity.onActivityResult(999, -1, null);
      activity.onActivityResult(999, 0, null);
      activity.onActivityResult(999, 5, null);
      assertEquals(java.util.List.of("geoLocalisationState {\"geoLocalisationState\":false}",
          "geoLocalisationState {\"geoLocalisationState\":true}", "geoLocalisationState {\"geoLocalisationState\":false}"), harness.events);

      harness.call("enableMicrophonePermission", (Object) null);
      // The microphone request goes out asynchronously, so the test waits for request code 997.
      AppHarness.until(() -> lastRequest(harness).requestCode == 997);
      harness.call("enableBLE", (Object) null);
      // enableBLE's request with code 326 is already recorded when the call returns.
      assertEquals(326, lastRequest(harness).requestCode);
      harness.call("doze", (Object) null);
      // Started activities are drained until the battery-optimization request shows up.
      AppHarness.until(() -> {
        Intent next = shadowOf(harness.app).getNextStartedActivity();
        return next != null && Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(next.getAction());
      });
      // Below SDK 31 requestLocationPermission runs the Play services check: location off opens
      // the location settings for request code 999.
      shadowOf((LocationManager) harness.app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
      BadgeBLEService.Companion.showEnableLocationSetting(activity);
      // Idling the main looper lets the location check post its outcome.
      shadowOf(Looper.getMainLooper()).idle();
      ShadowActivity.IntentForResult settings;
      // Other activities started for a result are skipped until the location-settings one is
      // found.
      do settings = shadowOf(activity).getNextStartedActivityForResult();
      while (!Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(settings.intent.getAction()));
      assertEquals(999, settings.requestCode);
      // Broadcasts are cleared so only those from the configuration change are inspected.
      shadowOf(harness.app).clearBroadcastIntents();
      harness.activity.configurationChange(new Configuration(activity.getResources().getConfiguration()));
      assertTrue(shadowOf(harness.app).getBroadcastIntents().stream().anyMatch(i -> "onConfigurationChanged".equals(i.getAction())));

      // The helper activity asks for one permission and reports it to the receiver.
      AtomicReference<Bundle> answer = new AtomicReference<>();
      // The receiver runs on a main-looper handler, so the bundle appears only once that looper
      // runs; the test polls for it.
      ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
        @Override
        protected void onReceiveResult(int code, Bundle data) {
          answer.set(data);
        }
      };
      // The helper reads the receiver, the permission and the request code from these extras.
      Intent ask = new Intent().putExtra("RESULT_RECEIVER", receiver).putExtra("PERMISSION", Manifest.permission.RECORD_AUDIO).putExtra("REQUEST_CODE", 5);
      PermissionHelperActivity helper = Robolectric.buildActivity(PermissionHelperActivity.class, ask).setup().get();
      assertEquals(5, shadowOf(helper).getLastRequestedPermission().requestCode);
      helper.onRequestPermissionsResult(5, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
      AppHarness.until(() -> answer.get() != null);
      assertEquals(Manifest.permission.RECORD_AUDIO, answer.get().getString("PERMISSION"));
      assertEquals(PackageManager.PERMISSION_GRANTED, answer.get().getInt("GRANT_RESULT"));
      // After reporting once, the helper finishes itself.
      assertTrue(helper.isFinishing());
      // An interrupted request comes back with empty arrays and is reported as denied.
      answer.set(null);
      // The same helper is reused, so the reported permission name comes from its intent even
      // though the arrays are empty.
      helper.onRequestPermissionsResult(5, new String[0], new int[0]);
      AppHarness.until(() -> answer.get() != null);
      assertEquals(Manifest.permission.RECORD_AUDIO, answer.get().getString("PERMISSION"));
      assertEquals(PackageManager.PERMISSION_DENIED, answer.get().getInt("GRANT_RESULT"));
    }
  }
}
