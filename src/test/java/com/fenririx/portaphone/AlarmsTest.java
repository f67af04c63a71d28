/*
 * Drives the tamper_demo module method through AppHarness and checks three places: the "alarms"
 * preference, which is a JSON object keyed by token; the alarms ShadowAlarmManager holds; and the
 * posted notification. As this test uses it, val1 picks the action: 0 stores or replaces an alarm,
 * 1 deletes, 2 resets and 3 empties the set. The steps run in order on one set, so each assertion
 * depends on the state the earlier calls left. The exact-alarm permission and SDK_INT are changed
 * mid-test to reach the branches that skip the permission.
 */
package com.fenririx.portaphone;

import static com.fenririx.portaphone.AppHarness.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.fenririx.backgroundMode.ZMQInstance;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/** tamper_demo adds, replaces, deletes and resets alarms; a due alarm fires its notification and leaves the set. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
  /**
   * A missing preference reads as "{}", so an empty set and no set look alike.
   */
  private static JSONObject stored(AppHarness harness) throws Exception {
    return new JSONObject(harness.preferences.getString("alarms", "{}"));
  }

  /**
   * The call's work is given 300 ms before the test reads the preference.
   */
  private static void demo(AppHarness harness, Object... values) throws Exception {
    harness.call("tamper_demo", map(values), null);
    Thread.sleep(300);
  }

  @Test
  public void alarmsAreScheduledReplacedDeletedResetAndFired() throws Exception {
    try (AppHarness harness = new AppHarness().launch()) {
      ShadowAlarmManager alarms = shadowOf((AlarmManager) harness.app.getSystemService(Context.ALARM_SERVICE));
      // With SCHEDULE_EXACT_ALARM not granted, the add stores nothing and opens the
      // manage-all-applications settings screen instead.
      demo(harness, "val1", 0, "title", "Door", "body", "Open", "token", "a1", "timestamp", 60000);
      assertEquals(0, stored(harness).length());
      Intent settings = shadowOf(harness.app).getNextStartedActivity();
      assertEquals(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS, settings.getAction());

      shadowOf(harness.app).grantPermissions("android.permission.SCHEDULE_EXACT_ALARM");
      demo(harness, "val1", 0, "title", "Door", "body", "Open", "token", "a1", "timestamp", 60000);
      demo(harness, "val1", 0, "title", "Gate", "body", "Open", "token", "a2", "timestamp", 70000);
      // The same token replaces its alarm, at the smallest position free before the replacement.
      demo(harness, "val1", 0, "title", "Door", "body", "Still open", "token", "a1", "timestamp", 80000);
      // Two tokens give two entries and two scheduled alarms, and the replaced entry carries the
      // new body.
      JSONObject set = stored(harness);
      assertEquals(2, set.length());
      assertEquals("Still open", set.getJSONObject("a1").getString("body"));
      assertEquals(2, set.getJSONObject("a1").getInt("position"));
      assertEquals(1, set.getJSONObject("a2").getInt("position"));
      assertEquals(2, alarms.getScheduledAlarms().size());

      // Reset cancels only reminder or untyped alarms; these are BLE detection alarms.
      demo(harness, "val1", 2);
      assertEquals(2, stored(harness).length());
      // Delete drops one of the two BLE detection entries.
      demo(harness, "val1", 1);
      assertEquals(1, stored(harness).length());

      // The clock passes every scheduled alarm.
      for (ShadowAlarmManager.ScheduledAlarm due : alarms.getScheduledAlarms()) alarms.fireAlarm(due);
      // The wait ends only when the set is empty, so each fired alarm removes its own entry; the
      // notification it posts opens MainActivity.
      AppHarness.until(() -> harness.preferences.getString("alarms", "").equals("{}"));
      NotificationManager manager = (NotificationManager) harness.app.getSystemService(Context.NOTIFICATION_SERVICE);
      Notification notification = shadowOf(manager).getNotification(1);
      assertEquals("portaphone-alarm-channel-id", notification.getChannelId());
      Intent open = shadowOf(notification.contentIntent).getSavedIntent();
      assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

      // An entry whose alarm already fired has no live PendingIntent: delete keeps it.
      harness.preferences.put("alarms", set.toString());
      ZMQInstance.alarms = set.toString();
      demo(harness, "val1", 1);
      assertTrue(stored(harness).length() >= 1);
      // Action 3 empties the set even when those entries have no live alarm.
      demo(harness, "val1", 3);
      assertEquals(0, stored(harness).length());

      // Below SDK 31 there is no exact-alarm permission: the alarm is stored without it.
      shadowOf(harness.app).denyPermissions("android.permission.SCHEDULE_EXACT_ALARM");
      int sdk = Build.VERSION.SDK_INT;
      // SDK_INT is restored in finally so the lowered value does not outlive this call in the test
      // JVM.
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
      try {
        demo(harness, "val1", 0, "title", "Door", "body", "Open", "token", "a3", "timestamp", 60000);
      } finally {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
      }
      assertTrue(stored(harness).has("a3"));
    }
  }
}
