/*
 * Checks that turning on the hands-free function through configure starts the BLE badge service.
 * It also checks that the stored reminder alarm is dropped while the detection alarm is kept.
 */
package com.fenririx.portaphone;

import static com.fenririx.portaphone.AppHarness.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.fenririx.backgroundMode.Alarme;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Enabling hands-free opening starts the BLE service and resets the reminder alarms. */
@RunWith(RobolectricTestRunner.class)
public class BleServiceAlarmsTest {
  @Test
  public void startingTheBleServiceResetsReminderAlarms() throws Exception {
    try (AppHarness harness = new AppHarness().launch()) {
      AppHarness.until(() -> harness.received("hello").size() == 1);
      // Exact-alarm permission is granted first so addAlarm can schedule; both alarms are then
      // kept by id in the JSON under the "alarms" preference.
      shadowOf(harness.app).grantPermissions("android.permission.SCHEDULE_EXACT_ALARM");
      new Alarme().addAlarm(harness.app, "Door", "Open", "d1", "detection_ble", 60000);
      new Alarme().addAlarm(harness.app, "Badge", "Come back", "r1", "reminder_ble", 60000);
      // configure answers through its callback with the two arguments null and true.
      assertEquals(Arrays.asList(null, true), harness.answer("configure", map("enableMainLibreFunctionApp", true), false));
      // The reminder is removed after configure returns, so the test polls until r1 leaves the
      // stored alarms.
      AppHarness.until(() -> !harness.preferences.getString("alarms", "").contains("r1"));
      JSONObject stored = new JSONObject(harness.preferences.getString("alarms", "{}"));
      assertTrue(stored.has("d1"));
      assertFalse(stored.has("r1"));
      // Only the service class is checked, through the next started-service intent.
      assertEquals("com.fenririx.backgroundMode.mainlibre.BadgeBLEService", shadowOf(harness.app).getNextStartedService().getComponent().getClassName());
    }
  }
}
