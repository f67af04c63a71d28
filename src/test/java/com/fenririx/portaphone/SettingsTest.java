package com.fenririx.portaphone;

import static com.fenririx.portaphone.AppHarness.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.fenririx.backgroundMode.ZMQInstance;
import com.fenririx.backgroundMode.mainlibre.BadgeBLEServiceKt;
import com.fenririx.backgroundMode.mainlibre.Zone;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** configure stores each setting, follows the identity rules and reconnects only on the listed changes. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  @Test
  public void configureStoresSettingsAndReconnectsOnlyOnListedChanges() throws Exception {
    try (AppHarness harness = new AppHarness().launch()) {
      AppHarness.until(() -> harness.received("hello").size() == 1);
      String generated = harness.preferences.getString("identity", "");

      // An empty identity is ignored, and account fields need an identity, given or stored.
      harness.answer("configure", map("identity", ""), false);
      assertEquals(generated, harness.preferences.getString("identity", ""));
      harness.preferences.put("identity", "");
      harness.answer("configure", map("identity", "", "username", "ignored"), false);
      assertEquals("", harness.preferences.getString("username", ""));

      harness.answer("configure", map("identity", "phone-1", "username", "alice", "amail", "a@b.c", "language", "fr",
          "zmq_host_activation", harness.server.activationHost()), false);
      assertEquals("phone-1", harness.preferences.getString("identity", ""));
      assertEquals("alice", ZMQInstance.Username);
      assertEquals("fr", harness.preferences.getString("currentLanguage", ""));

      // withoutSIP is a listed change: one reconnect, whose hello carries the new value.
      harness.answer("configure", map("withoutSIP", false), false);
      AppHarness.until(() -> harness.received("hello").size() == 2);
      List<String> hello = harness.received("hello").get(1);
      assertEquals("phone-1", hello.get(0));
      assertFalse(new JSONObject(hello.get(1)).getJSONObject("body").getJSONObject("data").getBoolean("without_sip"));
      Thread.sleep(2500);
      assertEquals(2, harness.received("hello").size());

      // forced without an identity makes a new one and resets the account fields.
      harness.answer("configure", map(), true);
      assertNotEquals("phone-1", harness.preferences.getString("identity", ""));
      assertEquals("", harness.preferences.getString("username", "x"));
      assertEquals(true, harness.preferences.getBoolean("without_sip", false));

      // A new connection sensitivity shifts the BLE zone thresholds by the change.
      harness.answer("configure", map("mainlibre_sensitivity_connection", ZMQInstance.mainlibreSensitivityConnection + 5), false);
      assertEquals(Zone.Opening_Zone, BadgeBLEServiceKt.ZonePeripheral(-82, "Unknown"));
    }
  }
}
