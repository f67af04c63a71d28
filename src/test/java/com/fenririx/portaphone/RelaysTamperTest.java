/*
 * Seeds a stored relay list holding one board, b1, and calls tamper_mainlibre_status_in_relays to
 * toggle, refuse and clear its statuses. The stored JSON is read back after each call.
 */
package com.fenririx.portaphone;

import static com.fenririx.portaphone.AppHarness.map;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** tamper_mainlibre_status_in_relays toggles an eligible relay, refuses others, and clears all with -1. */
@RunWith(RobolectricTestRunner.class)
public class RelaysTamperTest {
  @Test
  public void togglesOneRelayOrClearsAll() throws Exception {
    try (AppHarness harness = new AppHarness().launch()) {
      harness.preferences.put("relays", "{\"s1\":{\"boards\":[{\"identity\":\"b1\",\"relay_mainlibre_status\":[false,true,false],"
          + "\"relay_access_mobile_v2\":[{\"mode\":2,\"type\":1},{\"mode\":2,\"type\":1},{\"mode\":1,\"type\":2}]}]}}");
      // Relay 0 has mode 2 and type 1, and its status flips from false to true.
      harness.call("tamper_mainlibre_status_in_relays", map("identity", "b1", "relay", 0), null);
      assertTrue(harness.preferences.getString("relays", "").contains("[true,true,false]"));
      // Relay 2, with mode 1 and type 2, is refused and keeps false.
      harness.call("tamper_mainlibre_status_in_relays", map("identity", "b1", "relay", 2), null);
      assertTrue(harness.preferences.getString("relays", "").contains("[true,true,false]"));
      // Upper-case B1 still matches b1, and relay 1 flips from true to false.
      harness.call("tamper_mainlibre_status_in_relays", map("identity", "B1", "relay", 1), null);
      assertTrue(harness.preferences.getString("relays", "").contains("[true,false,false]"));
      // Relay -1 with an empty identity sets every status to false without naming a board.
      harness.call("tamper_mainlibre_status_in_relays", map("identity", "", "relay", -1), null);
      assertTrue(harness.preferences.getString("relays", "").contains("[false,false,false]"));
      // The cleared list also reaches JavaScript as a relays event.
      AppHarness.until(() -> harness.events.stream().anyMatch(e -> e.startsWith("relays ") && e.contains("[false,false,false]")));
    }
  }
}
