/*
 * Sends one server message per branch of the module's onMessage and checks each effect. Register
 * and SDP offers set the current token, and a websocket frame ends the call in the stored language
 * and stops the ring service. Hangup and relay lists reach JavaScript, and relay lists are stored
 * with their statuses merged. A plain string is forwarded with escaping, and a message that
 * arrives while JavaScript is absent is held and replayed by initialize.
 */
package com.fenririx.portaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.facebook.react.bridge.ReactContext;
import com.fenririx.backgroundMode.MyFGService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Each inbound server message takes its branch of onMessage. */
@RunWith(RobolectricTestRunner.class)
public class InboundMessagesTest {
  /**
   * Board b1 has three relays: statuses false, true, false and access modes 2, 2, 1.
   */
  private static final String RELAYS_BOARD = "{\"identity\":\"b1\",\"relay_mainlibre_status\":[false,true,false],"
      + "\"relay_access_mobile_v2\":[{\"mode\":2,\"type\":1},{\"mode\":2,\"type\":1},{\"mode\":1,\"type\":0}]}";

  @Test
  public void inboundMessagesTakeTheirBranches() throws Exception {
    try (AppHarness harness = new AppHarness().launch()) {
      AppHarness.until(() -> harness.received("hello").size() == 1);
      String identity = harness.preferences.getString("identity", "");
      // Dutch is set so the hang-up toast text can be checked in that language.
      harness.preferences.put("currentLanguage", "nl");

      // An empty token is registered before call-1; the wait targets the second event so both are
      // handled before the token is read.
      harness.server.send(identity, "{\"action\":\"register\",\"data\":{\"token\":\"\"}}");
      harness.server.send(identity, "{\"action\":\"register\",\"data\":{\"token\":\"call-1\"}}");
      AppHarness.until(() -> harness.events.contains("message \"{\\\"action\\\":\\\"register\\\",\\\"data\\\":{\\\"token\\\":\\\"call-1\\\"}}\""));
      assertEquals("call-1", harness.preferences.getString("currentToken", ""));

      harness.server.send(identity, "{\"header\":{\"event\":\"ps_sp_sdp_offer\"},\"body\":{\"token\":\"call-2\"}}");
      AppHarness.until(() -> harness.preferences.getString("currentToken", "").equals("call-2"));

      // A srv_sp_websocket message is forwarded to JavaScript as its raw message field and also
      // ends the call. The current token moves to hangupToken and is cleared, a toast is shown,
      // and MyFGService receives STOP_SERVICE.
      harness.server.send(identity, "{\"header\":{\"event\":\"srv_sp_websocket\"},\"body\":{\"message\":\"QllFIHNpcDp4\"}}");
      AppHarness.until(() -> harness.events.contains("websocket \"QllFIHNpcDp4\""));
      AppHarness.until(() -> ShadowToast.shownToastCount() == 1);
      assertEquals("De oproep is beëindigd", ShadowToast.getTextOfLatestToast());
      assertEquals("call-2", harness.preferences.getString("hangupToken", ""));
      assertEquals("", harness.preferences.getString("currentToken", "x"));
      Intent stop = shadowOf(harness.app).getNextStartedService();
      assertEquals(MyFGService.class.getName(), stop.getComponent().getClassName());
      assertEquals("STOP_SERVICE", stop.getAction());

      // The hangup only has to appear somewhere in an event string.
      harness.server.send(identity, "{\"header\":{\"event\":\"brd_sp_hangup_call\"},\"body\":{}}");
      AppHarness.until(() -> harness.events.stream().anyMatch(e -> e.contains("brd_sp_hangup_call")));

      // Here the boards arrive as a JSON string under body.boards, so the board JSON is escaped
      // once more before it is embedded.
      harness.server.send(identity, "{\"header\":{\"event\":\"bc_sp_relays\"},\"body\":{\"boards\":\"{\\\"s1\\\":{\\\"boards\\\":[" + RELAYS_BOARD.replace("\"", "\\\"") + "]}}\"}}");
      AppHarness.until(() -> harness.preferences.getString("relays", "").contains("b1"));
      AppHarness.until(() -> harness.events.stream().anyMatch(e -> e.startsWith("relays ") && e.contains("b1")));

      // A known board keeps its statuses; a new one takes them from its relay access modes.
      harness.server.send(identity, "{\"header\":{\"event\":\"bc_sp_relays\"},\"body\":{\"sites\":{\"s1\":{\"boards\":["
          + "{\"identity\":\"b1\",\"relay_access_mobile_v2\":[{\"mode\":1,\"type\":1},{\"mode\":1,\"type\":1},{\"mode\":1,\"type\":1}]},"
          + "{\"identity\":\"b2\",\"relay_access_mobile_v2\":[{\"mode\":2,\"type\":1},{\"mode\":1,\"type\":1},{\"mode\":2,\"type\":0}]}]}}}}");
      // b1 keeps its stored statuses even with new modes, while new board b2 comes out as true,
      // false, false.
      AppHarness.until(() -> harness.preferences.getString("relays", "").contains("b2"));
      String relays = harness.preferences.getString("relays", "");
      assertTrue(relays, relays.contains("\"identity\":\"b1\",\"relay_access_mobile_v2\":[{\"mode\":1,\"type\":1},{\"mode\":1,\"type\":1},{\"mode\":1,\"type\":1}],\"relay_mainlibre_status\":[false,true,false]"));
      assertTrue(relays, relays.contains("\"relay_mainlibre_status\":[true,false,false]"));

      // A non-JSON text reaches JavaScript with its quotes and apostrophe escaped.
      harness.server.send(identity, "it's \"plain\"");
      AppHarness.until(() -> harness.events.contains("message \"it\\'s \\\"plain\\\"\""));

      // A message that JavaScript could not take is replayed by initialize.
      ReactContext.javaScript = null;
      // With no JavaScript sink the message cannot be delivered; the one-second sleep gives the
      // receiver time to take it in.
      harness.server.send(identity, "late");
      Thread.sleep(1000);
      ReactContext.javaScript = (name, data) -> harness.events.add(name + " " + data);
      // initialize replays the held message to the restored sink.
      harness.module.initialize();
      assertTrue(harness.events.contains("message \"late\""));
    }
  }
}
