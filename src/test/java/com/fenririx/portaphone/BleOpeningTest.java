package com.fenririx.portaphone;

import static com.fenririx.portaphone.AppHarness.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Automatic openings: the opening zone, then the badge zone under each fallback mode. */
@RunWith(RobolectricTestRunner.class)
public class BleOpeningTest {
  @Test
  public void zonesOpenTheirRelaysPerFallbackMode() throws Exception {
    try (AppHarness harness = new AppHarness().launch().enableBle()) {
      // First sighting in the opening zone: the board's address is learned and relay 0 opens.
      harness.door.advertise(-60);
      AppHarness.until(() -> harness.openStates().size() == 1);
      assertEquals("{\"identity\":\"door-a\",\"relay\":0,\"device_number\":-1,\"device_type\":8,\"ble_frame\":\"\",\"status\":true,\"reason\":1}", harness.openStates().get(0));
      assertEquals("C0:FF:EE:00:00:0A", harness.preferences.getString("List_ModuleID0A1B2C3D", ""));
      assertEquals(1, harness.door.counter);
      // The zone shown to the user goes to JavaScript every second.
      harness.door.advertise(-60);
      AppHarness.until(() -> harness.events.contains("updateZone {\"identity\":\"door-a\",\"zone\":\"Opening_Zone\"}"));

      // Stepping from the opening zone right to the door re-arms it; with shake as fallback, the
      // badge zone opens the active-gesture relay 1.
      harness.door.advertise(-30);
      AppHarness.until(() -> harness.openStates().size() == 2);
      assertTrue(harness.openStates().get(1).contains("\"relay\":1"));
      assertTrue(harness.boards.get(harness.boards.size() - 2).contains("relay 1 mode 1 "));

      // Badge as fallback: after leaving and re-entering, the badge zone opens the hands-free relay 0.
      harness.answer("configure", map("mainlibre_active", 1), false);
      harness.door.advertise(-60);
      harness.door.advertise(-30);
      AppHarness.until(() -> harness.openStates().size() == 3);
      assertTrue(harness.openStates().get(2).contains("\"relay\":0"));
      assertTrue(harness.boards.get(harness.boards.size() - 2).contains("relay 0 mode 1 "));
      assertEquals(3, harness.door.counter);
    }
  }
}
