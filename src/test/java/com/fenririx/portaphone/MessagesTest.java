package com.fenririx.portaphone;

import static com.fenririx.portaphone.AppHarness.map;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Messages go out only on the socket kind they name; a server key switches the link to the CURVE
 * socket, whose hello carries the account fields, and messages queued meanwhile follow it.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
  @Test
  public void messagesFollowTheSocketKindAndTheServerKeySwitchesToCurve() throws Exception {
    try (AppHarness harness = new AppHarness().launch()) {
      AppHarness.until(() -> harness.received("hello").size() == 1);
      String identity = harness.preferences.getString("identity", "");
      harness.answer("message", map("socket", "secure", "callee", "b", "message", "dropped"));
      harness.answer("message", map("socket", "open", "callee", "b", "message", "plain"));
      AppHarness.until(() -> harness.server.received.size() == 2);
      assertEquals(List.of(identity, "b", "plain"), harness.server.received.get(1));

      harness.answer("configure", map("username", "alice", "aphone", "0612345678", "sKey", harness.server.publicKey()), false);
      harness.answer("message", map("socket", "secure", "callee", "b", "message", "ciphered"));
      harness.answer("message", map("socket", "open", "callee", "b", "message", "dropped too"));
      AppHarness.until(() -> harness.server.received.size() == 4);
      // The message queued during the reconnect goes out first on the new socket.
      assertEquals(List.of(identity, "b", "ciphered"), harness.server.received.get(2));
      JSONObject data = new JSONObject(harness.received("hello").get(1).get(1)).getJSONObject("body").getJSONObject("data");
      assertEquals("alice", data.getString("username"));
      Thread.sleep(500);
      assertEquals(4, harness.server.received.size());
    }
  }
}
