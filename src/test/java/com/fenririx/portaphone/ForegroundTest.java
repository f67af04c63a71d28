/*
 * Checks backToForeground and exitApp on a launched app. Without a title, backToForeground posts
 * nothing. With a title, it posts a call-category notification on the call channel and stores the
 * title. exitApp stops the BLE service only once the hands-free flag is set.
 */
package com.fenririx.portaphone;

import static com.fenririx.portaphone.AppHarness.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.fenririx.backgroundMode.ZMQInstance;
import com.fenririx.backgroundMode.mainlibre.BadgeBLEService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** backToForeground posts the full-screen call notification; exitApp stops the BLE service when enabled. */
@RunWith(RobolectricTestRunner.class)
public class ForegroundTest {
  @Test
  public void callNotificationAndExit() throws Exception {
    try (AppHarness harness = new AppHarness().launch()) {
      NotificationManager manager = (NotificationManager) harness.app.getSystemService(Context.NOTIFICATION_SERVICE);
      // A message with no title posts nothing, so the notification manager stays empty.
      harness.call("backToForeground", map("message", "no title"));
      assertEquals(0, shadowOf(manager).size());

      harness.call("backToForeground", map("title", "Door", "message", "Someone rings"));
      Notification notification = shadowOf(manager).getNotification(0);
      assertEquals("portaphone-call-channel-id", notification.getChannelId());
      assertEquals("Door", notification.extras.getString(Notification.EXTRA_TITLE));
      assertEquals(Notification.CATEGORY_CALL, notification.category);
      assertEquals("Door", harness.preferences.getString("board_call_title", ""));

      // While the static hands-free flag is still false, exitApp stops no service.
      harness.call("exitApp");
      assertNull(shadowOf(harness.app).getNextStoppedService());
      // The flag is a static field of ZMQInstance and is set directly here, not through configure.
      ZMQInstance.enableMainLibreFunctionApp = true;
      harness.call("exitApp");
      assertEquals(BadgeBLEService.class.getName(), shadowOf(harness.app).getNextStoppedService().getComponent().getClassName());
    }
  }
}
