/*
 * Follows the first launch. The server's first received entry is the hello, sent under the stored
 * identity, and its body carries the build's version name, seven week types and connectionInfo.
 * Once JavaScript has zmqReady, a message call with socket open reaches the server as identity,
 * callee and text. Last, one package is asked for its modules twice, and the second call must
 * return a single module.
 */
package com.fenririx.portaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.fenririx.backgroundMode.ReactNativeNBackgroundModePackage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app connects to the server over the plain activation socket, says hello and relays messages;
 * a reload of the package gives one module.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstConnectionTest {
  @Test
  public void connectsSaysHelloAndSendsMessages() throws Exception {
    try (AppHarness harness = new AppHarness().launch()) {
      AppHarness.until(() -> !harness.server.received.isEmpty());
      List<String> hello = harness.server.received.get(0);
      String identity = harness.preferences.getString("identity", "");
      // Each received entry is a list of frames: the sender identity first, then the JSON message.
      assertEquals(identity, hello.get(0));
      JSONObject message = new JSONObject(hello.get(1));
      assertEquals("hello", message.getJSONObject("header").getString("event"));
      assertEquals(identity, message.getJSONObject("header").getString("sender"));
      assertEquals(BuildConfig.VERSION_NAME, message.getJSONObject("body").getString("version"));
      assertEquals(7, message.getJSONObject("body").getJSONObject("data").getJSONArray("weektypes").length());
      assertTrue(message.getJSONObject("body").getJSONObject("data").has("connectionInfo"));
      // Messages are sent only after zmqReady has reached JavaScript.
      AppHarness.until(() -> harness.events.contains("zmqReady "));

      Map<String, Object> map = new HashMap<>();
      map.put("socket", "open");
      map.put("callee", "board-1");
      map.put("message", "ping");
      // The callback does nothing; only what the server receives is checked.
      harness.call("message", Arguments.makeNativeMap(map), (Callback) args -> {});
      AppHarness.until(() -> harness.server.received.size() > 1);
      assertEquals(List.of(identity, "board-1", "ping"), harness.server.received.get(1));

      // A reload asks the same package for its modules again: it hands on only the new one.
      ReactNativeNBackgroundModePackage reactPackage = new ReactNativeNBackgroundModePackage(BuildConfig.class);
      // The first call's result is discarded; only the size of the second call's result is
      // asserted.
      reactPackage.createNativeModules(new ReactApplicationContext(harness.app));
      assertEquals(1, reactPackage.createNativeModules(new ReactApplicationContext(harness.app)).size());
    }
  }
}
