/*
 * Drives a simulated door through the BLE harness. After the first automatic opening, a shake
 * makes the next sighting open relay 0 in mode 4. A tap made right after that opening is ignored,
 * and the same tap after five seconds opens the door again, this time in mode 0.
 */
package com.fenririx.portaphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A shake opens the hands-free relay; a tap re-arms the door, but not within 4 s of an opening. */
@RunWith(RobolectricTestRunner.class)
public class BleGestureTest {
  @Test
  public void shakeOpensAndTapReArms() throws Exception {
    try (AppHarness harness = new AppHarness().launch().enableBle()) {
      harness.door.advertise(-60);
      AppHarness.until(() -> harness.openStates().size() == 1);

      // The reading 35 on x is the shake; the door has to advertise again before the next opening
      // is counted.
      AppHarness.accelerometer(harness.app, 35, 0, 9.8f);
      harness.door.advertise(-60);
      AppHarness.until(() -> harness.openStates().size() == 2);
      // The relay command is read from the second-to-last entry the board received, not the last
      // one.
      assertTrue(harness.boards.get(harness.boards.size() - 2).contains("relay 0 mode 4 "));

      AppHarness.accelerometer(harness.app, 0, 0, 35);
      harness.door.advertise(-60);
      // Idling the main looper runs all pending work, so an unchanged count means the tap was
      // refused, not just late.
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(2, harness.openStates().size());

      // Five idle seconds pass the 4 s hold-off that follows an opening.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
      AppHarness.accelerometer(harness.app, 0, 0, 35);
      harness.door.advertise(-60);
      AppHarness.until(() -> harness.openStates().size() == 3);
      assertTrue(harness.boards.get(harness.boards.size() - 2).contains("relay 0 mode 0 "));
    }
  }
}
