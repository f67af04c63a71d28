/*
 * Runs the app with BLE enabled against the front door's RelayBoard and a second board the server
 * never listed, and reads the outcome from three places: the boards' log lines, the editOpenState
 * events and BadgeBLEServiceKt's device lists. All steps share one service and the stored rolling
 * code, so they run in order: counter resync, wrong key, board refusal, unknown board, then
 * disabling. Each later opening is started by an accelerometer reading of (0, 0, 35) and a fresh
 * advert at -60.
 */
package com.fenririx.portaphone;

import static com.fenririx.portaphone.AppHarness.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenririx.backgroundMode.mainlibre.BadgeBLEService;
import com.fenririx.backgroundMode.mainlibre.BadgeBLEServiceKt;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.RelayBoard;

/**
 * The board's answers: a rolling code behind its own is reset and signed again on the same link,
 * a bad signature and other refusals reach JavaScript, an unknown board is put aside, and
 * disabling stops the service.
 */
@RunWith(RobolectricTestRunner.class)
public class BleBoardAnswersTest {
  @Test
  public void answersResetsUnknownBoardsAndDisabling() throws Exception {
    try (AppHarness harness = new AppHarness().launch().enableBle()) {
      // The board's counter starts at 500; it reports open state 11:500 and ends at 502, which the
      // app also stores as rolling_code_Badge, all over one connection.
      harness.door.counter = 500;
      harness.door.advertise(-60);
      AppHarness.until(() -> harness.door.counter == 502);
      assertTrue(harness.boards.contains("C0:FF:EE:00:00:0A open state 11:500"));
      assertEquals(502, harness.preferences.getInt("rolling_code_Badge", 0));
      assertEquals(1, harness.boards.stream().filter(line -> line.endsWith("connected")).count());

      // Five idle seconds pass on the main looper before the next attempt.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
      // With a different board key the signature fails and JavaScript gets reason 43.
      harness.door.key = "000102030405060708090a0b0c0d0e0f";
      AppHarness.accelerometer(harness.app, 0, 0, 35);
      harness.door.advertise(-60);
      AppHarness.until(() -> harness.openStates().size() == 1);
      assertTrue(harness.openStates().get(0).endsWith("\"status\":false,\"reason\":43}"));

      harness.door.key = AppHarness.DOOR_KEY;
      // The board answers "4" to the next opening, which reaches JavaScript as reason 4.
      harness.door.nextAnswer = "4";
      AppHarness.accelerometer(harness.app, 0, 0, 35);
      harness.door.advertise(-60);
      AppHarness.until(() -> harness.openStates().size() == 2);
      assertTrue(harness.openStates().get(1).endsWith("\"status\":false,\"reason\":4}"));

      // FFFF9999 is not in the relays the server sent, so after reading its device id the app
      // lists its address as unauthorized and keeps it out of the scanned devices.
      RelayBoard stranger = new RelayBoard("C0:FF:EE:00:00:99", "FFFF9999", AppHarness.DOOR_KEY, harness.boards::add);
      stranger.advertise(-55);
      AppHarness.until(() -> harness.boards.contains("C0:FF:EE:00:00:99 device id read"));
      assertTrue(BadgeBLEServiceKt.getList_unauthorized_device().contains("C0:FF:EE:00:00:99"));
      assertFalse(BadgeBLEServiceKt.getScannedBLEDevices().stream().anyMatch(p -> p.getModuleId().equals("C0:FF:EE:00:00:99")));
      stranger.advertise(-55);
      stranger.advertise(-55);
      shadowOf(Looper.getMainLooper()).idle();
      // Two more adverts open no new link: exactly one "connected" line.
      assertEquals(1, harness.boards.stream().filter(line -> line.equals("C0:FF:EE:00:00:99 connected")).count());

      // Turning hands-free opening off makes the app stop BadgeBLEService.
      harness.answer("configure", map("enableMainLibreFunctionApp", false), false);
      android.content.Intent[] stopped = new android.content.Intent[1];
      AppHarness.until(() -> (stopped[0] = shadowOf(harness.app).getNextStoppedService()) != null);
      assertEquals(BadgeBLEService.class.getName(), stopped[0].getComponent().getClassName());
    }
  }
}
