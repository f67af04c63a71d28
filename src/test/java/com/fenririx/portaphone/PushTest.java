/*
 * Feeds a Firebase messaging intent for a call into PushMessagingService after the link has
 * switched to the server key. The push starts MyFGService and sends nse_ps_ring_ack with the call
 * token and the push-manager identity. It also logs back_to_foreground to analytics and stores the
 * token as current.
 */
package com.fenririx.portaphone;

import static com.fenririx.portaphone.AppHarness.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fenririx.backgroundMode.MyFGService;
import com.fenririx.backgroundMode.PushMessagingService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** A call push starts the ring service and acknowledges the ring; the push manager's ack brings the call forward. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
  @Test
  public void callPushIsAcknowledged() throws Exception {
    try (AppHarness harness = new AppHarness().launch()) {
      AppHarness.until(() -> harness.received("hello").size() == 1);
      // The server key makes the app reconnect, shown by the second hello, before the push is
      // sent.
      harness.answer("configure", map("sKey", harness.server.publicKey()), false);
      AppHarness.until(() -> harness.received("hello").size() == 2);
      // Services started earlier are drained so the next check sees only the one the push starts.
      while (shadowOf(harness.app).getNextStartedService() != null) { }

      Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
          .putExtra("token", "call-1").putExtra("caller", "board-1").putExtra("callee", "phone-1")
          .putExtra("push_manager_identity", "pm-1").putExtra("repeat", "0");
      // create then startCommand hands the push intent to the service as a started command.
      Robolectric.buildService(PushMessagingService.class, push).create().startCommand(0, 1);
      assertEquals(MyFGService.class.getName(), shadowOf(harness.app).getNextStartedService().getComponent().getClassName());

      AppHarness.until(() -> harness.received("nse_ps_ring_ack").size() == 1);
      List<String> ack = harness.received("nse_ps_ring_ack").get(0);
      // The ack's first two frames are the token and the push-manager identity taken from the push
      // extras.
      assertEquals(List.of("call-1", "pm-1"), ack.subList(0, 2));
      AppHarness.until(() -> ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(log -> log.msg.startsWith("back_to_foreground")));
      assertEquals("call-1", harness.preferences.getString("currentToken", ""));
      // MyFGService is the only service the push starts.
      assertNull(shadowOf(harness.app).getNextStartedService());
    }
  }
}
