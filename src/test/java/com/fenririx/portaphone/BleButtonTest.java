/*
 * Presses the open button through open_ble_with_button, always with device_number 5 and a callback
 * that ignores its answer. Outcomes are read from the editOpenState events by index, so each press
 * must add exactly one event. door-a's relay 1 is type 2 and its relay 2 is type 0, and gate-b is
 * a device_type 2 board whose signed frame is handed to JavaScript.
 */
package com.fenririx.portaphone;

import static com.fenririx.portaphone.AppHarness.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Callback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.RelayBoard;

/** The open button: over BLE in range, refused on a legacy relay or out of range, signed for JavaScript on an LHF board. */
@RunWith(RobolectricTestRunner.class)
public class BleButtonTest {
  private static void press(AppHarness harness, String identity, int relay, int type) throws Exception {
    harness.call("open_ble_with_button", map("identity", identity, "relay", relay, "device_type", type, "device_number", 5), (Callback) values -> { });
  }

  @Test
  public void buttonOpensInRangeAndReportsTheRest() throws Exception {
    try (AppHarness harness = new AppHarness().launch().enableBle()) {
      // One advert in range yields the first event before any press.
      harness.door.advertise(-60);
      AppHarness.until(() -> harness.openStates().size() == 1);

      // The press waits for the board's next advert; the opening goes over BLE with device_number
      // -1, and the board logs relay 1 with mode 2.
      press(harness, "door-a", 1, 8);
      harness.door.advertise(-60);
      AppHarness.until(() -> harness.openStates().size() == 2);
      assertTrue(harness.openStates().get(1).contains("\"relay\":1,\"device_number\":-1,\"device_type\":8,\"ble_frame\":\"\",\"status\":true"));
      assertTrue(harness.boards.get(harness.boards.size() - 2).contains("relay 1 mode 2 "));

      // Relay 2 is type 0, so the press is refused at once with reason 51.
      press(harness, "door-a", 2, 8);
      assertTrue(harness.openStates().get(2).matches(".*\"relay\":2,.*\"status\":false,\"reason\":51}"));

      press(harness, "gate-b", 0, 2);
      // gate-b answers with reason 8 and a hex ble_frame that a RelayBoard with gate-b's id and
      // key accepts with "1", logging rssi -61, rolling code 4, type 2 and number 5.
      JSONObject gate = new JSONObject(harness.openStates().get(3));
      assertEquals("gate-b", gate.getString("identity"));
      assertEquals(8, gate.getInt("reason"));
      String frame = gate.getString("ble_frame");
      byte[] bytes = new byte[frame.length() / 2];
      for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(frame.substring(2 * i, 2 * i + 2), 16);
      RelayBoard board = new RelayBoard("C0:FF:EE:00:00:0B", "00000B0B", AppHarness.DOOR_KEY, harness.boards::add);
      assertEquals("1", board.check(bytes));
      assertTrue(harness.boards.get(harness.boards.size() - 1).contains("title \"Gate\" relay 0 mode 2 rssi -61 rolling code 4 type 2 number 5"));

      // Ten adverts at -100 put the door out of range, so relay 0 is refused with reason 51 and no
      // other event follows, leaving five.
      for (int i = 0; i < 10; i++) harness.door.advertise(-100);
      press(harness, "door-a", 0, 8);
      assertTrue(harness.openStates().get(4).matches(".*\"relay\":0,.*\"status\":false,\"reason\":51}"));
      assertEquals(5, harness.openStates().size());
    }
  }
}
