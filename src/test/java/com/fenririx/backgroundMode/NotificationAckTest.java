/*
 * Drives notificationACK the way the push service does, against a local CompanyServer and
 * SocketIoServer whose key and hosts are written into the app's preferences. push builds a
 * complete call payload, drops the named fields, runs the ack on its own thread and waits for it
 * to end. assertTornDown checks what a torn-down call leaves behind, and pushedAck finds an ack on
 * the server by its token. The single test runs its steps in order on shared static ZMQInstance
 * fields and preferences, so each step relies on the state the previous one left.
 */
package com.fenririx.backgroundMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.fenririx.portaphone.AppHarness;

import standin.CompanyServer;
import standin.SocketIoServer;

/** notificationACK's paths: the ring-ack dealer's answers, the one-shot acks, and the reconnect rules. */
@RunWith(RobolectricTestRunner.class)
public class NotificationAckTest {
  /**
   * Robolectric's application is the context the pushes get, so the preferences read and written
   * here are those of the code under test.
   */
  private final Application app = RuntimeEnvironment.getApplication();
  private final AppPreferences preferences = new AppPreferences(app);

  private void push(String token, String... without) throws InterruptedException {
    // Map.of is immutable, so it is copied before fields are removed; push("call-0",
    // "push_manager_identity") sends every field but the identity.
    Map<String, Object> data = new HashMap<>(Map.of("token", token, "caller", "board-1", "callee", "phone-1", "push_manager_identity", "pm-1", "repeat", "0"));
    for (String key : without) data.remove(key);
    // As the push service does: on its own thread, while Android's main looper runs.
    Thread ack = new Thread(new notificationACK(data, app));
    ack.start();
    // Assertions run only after the ack thread has ended, so everything it does is in place.
    AppHarness.until(() -> !ack.isAlive());
  }

  private void assertTornDown(String hungUp) {
    assertEquals(hungUp, preferences.getString("hangupToken", ""));
    // The default "x" makes a missing key fail the check instead of passing it.
    assertEquals("", preferences.getString("currentToken", "x"));
    // getNextStartedService takes the intent off the queue, so each started service is checked
    // once and the later null checks see only new starts.
    Intent stop = shadowOf(app).getNextStartedService();
    assertEquals(MyFGService.class.getName(), stop.getComponent().getClassName());
    assertEquals("STOP_SERVICE", stop.getAction());
    assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "STOP_FOREGROUND_SERVICE".equals(i.getAction())));
    // Cleared so the next teardown cannot pass on an older broadcast.
    shadowOf(app).clearBroadcastIntents();
  }

  /** The one-shot ack on the PULL stand-in. */
  private String pushedAck(CompanyServer server, String token) throws Exception {
    // Only frames received after this push are searched, polling every 20 ms for up to 5 seconds
    // before failing.
    int before = server.received.size();
    push(token);
    long end = System.currentTimeMillis() + 5000;
    while (System.currentTimeMillis() < end) {
      for (List<String> frames : server.received.subList(before, server.received.size())) {
        if (frames.get(0).contains("\"token\":\"" + token + "\"")) return frames.get(0);
      }
      Thread.sleep(20);
    }
    throw new AssertionError("no ack for " + token);
  }

  @Test
  public void ringAckPathsAndReconnectRules() throws Exception {
    Analytics.init(app);
    try (CompanyServer server = new CompanyServer(line -> System.out.println("server " + line)); SocketIoServer socketIo = new SocketIoServer(line -> {})) {
      // Points the app at the local server: its public key and ciphered hosts.
      preferences.put("sKey", server.publicKey());
      preferences.put("zmq_host_ciphered", server.cipheredHost());
      preferences.put("zmq_host_pull_ciphered", server.pullHost());

      // As while the app's link is up: a new token raises a reconnect demand, a push missing a field nothing.
      ZMQInstance.socketAvailable = true;
      // Zeroed so the counts asserted below start from this step.
      ZMQInstance.reconnectDemands = 0;
      push("call-0", "push_manager_identity");
      assertNull(shadowOf(app).getNextStartedService());
      assertEquals(0, ZMQInstance.reconnectDemands);

      // Dealer answers: an ack keeps the call, a hangup or a bad reply tear it down.
      push("call-1");
      // call-1 is the first token seen, so it raises exactly one demand.
      assertEquals(1, ZMQInstance.reconnectDemands);
      assertEquals("call-1", preferences.getString("currentToken", ""));
      assertNull(shadowOf(app).getNextStartedService());
      server.pushAnswer = "hangup";
      push("call-2");
      assertTornDown("call-2");
      server.pushAnswer = "bad";
      push("call-3");
      assertTornDown("call-3");
      // The answer "none" is handled like the bad reply.
      server.pushAnswer = "none";
      push("call-3b");
      assertTornDown("call-3b");

      // Over socket.io, with the tokens the link uses.
      ZMQInstance.access_token = "token";
      ZMQInstance.refresh_token = "refresh";
      ZMQInstance.api_account = 1;
      // An expiry one hour (3600000 ms) ahead keeps these tokens current for the whole step.
      ZMQInstance.access_token_expires_in = System.currentTimeMillis() + 3600000;
      ZMQInstance.wsHost = socketIo.host();
      preferences.put("zmq_over_ws", true);
      socketIo.pushAnswer = "hangup";
      push("call-4");
      assertTrue(socketIo.received.get(0).contains("nse_ps_ring_ack"));
      assertTornDown("call-4");

      // back_to_foreground off: one-shot acks, over socket.io then on the PUSH socket.
      preferences.put("back_to_foreground", false);
      // without_sip picks the ack's target: true sends sp_ps_ring_ack to the push manager pm-1,
      // false sends sp_brd_ring_ack to the caller board-1, as the two PUSH-socket acks below show.
      preferences.put("without_sip", true);
      push("call-5");
      // Waits for the second socket.io message, the one-shot ack, before reading it.
      AppHarness.until(() -> socketIo.received.size() == 2);
      assertTrue(socketIo.received.get(1), socketIo.received.get(1).contains("[\"pm-1\",\"{\\\"header\\\":{\\\"event\\\":\\\"sp_ps_ring_ack\\\""));
      preferences.put("zmq_over_ws", false);
      assertTrue(pushedAck(server, "call-6").startsWith("{\"zmq_to_id\":\"pm-1\",\"message\":{\"header\":{\"event\":\"sp_ps_ring_ack\""));
      preferences.put("without_sip", false);
      assertTrue(pushedAck(server, "call-7").startsWith("{\"zmq_to_id\":\"board-1\",\"message\":{\"header\":{\"event\":\"sp_brd_ring_ack\""));

      // The same token again raises no reconnect demand, nor one older than the link's last loop.
      ZMQInstance.reconnectDemands = 0;
      ZMQInstance.notificationReconnect(preferences, "call-8", System.currentTimeMillis());
      // The second call with the same token adds nothing, leaving one demand.
      ZMQInstance.notificationReconnect(preferences, "call-8", System.currentTimeMillis());
      assertEquals(1, ZMQInstance.reconnectDemands);
      // A last loop one minute (60000 ms) ahead makes every push timed now count as older.
      preferences.put("onLoopReconnect", System.currentTimeMillis() + 60000);
      ZMQInstance.notificationReconnect(preferences, "call-9", System.currentTimeMillis());
      assertEquals(1, ZMQInstance.reconnectDemands);
      ZMQInstance.socketAvailable = false;
      // With the link down, even a new token timed 0 raises no demand.
      ZMQInstance.notificationReconnect(preferences, "call-10", 0);
      assertEquals(1, ZMQInstance.reconnectDemands);
    }
  }
}
