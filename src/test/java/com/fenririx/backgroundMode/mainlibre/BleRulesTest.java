/*
 * Checks the BLE opening rules by calling BadgeBLEService's Kotlin side directly under
 * Robolectric: zone choice from an RSSI reading and the previous zone, KalmanFilter smoothing, the
 * sensitivity offsets, parsing the stored "relays" preference into Device entries, relay index
 * lookups and the open-state claim. These calls read and write statics in
 * BadgeBLEService.Companion and BadgeBLEServiceKt. Offsets set here are put back with calls ending
 * in 0, and the open-state claim is released by hand with setThread_id_open_state(-1).
 */
package com.fenririx.backgroundMode.mainlibre;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.fenririx.backgroundMode.mainlibre.data_structure.Device;

import java.util.List;
import java.util.stream.Collectors;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The rules hands-free opening rests on: zones, RSSI smoothing and offsets, the board list, relay searches, the open-state claim. */
@RunWith(RobolectricTestRunner.class)
public class BleRulesTest {
  private static final double DELTA = 0.01;

  @Test
  public void zonesWithThresholdsAndHysteresis() {
    // -100 is still Far_Zone and -102 is Unknown, so the lowest tracked reading lies between them;
    // the previous zone "Unknown" means no hysteresis applies.
    assertEquals(Zone.Far_Zone, BadgeBLEServiceKt.ZonePeripheral(-100, "Unknown"));
    assertEquals(Zone.Unknown, BadgeBLEServiceKt.ZonePeripheral(-102, "Unknown"));
    assertEquals(Zone.Badge_Mode_Zone, BadgeBLEServiceKt.ZonePeripheral(-38, "Unknown"));
    assertEquals(Zone.Opening_Zone, BadgeBLEServiceKt.ZonePeripheral(-77, "Unknown"));
    // Between -95 and -77: an open door stays open down to the leave threshold (-88).
    assertEquals(Zone.Detection_Zone, BadgeBLEServiceKt.ZonePeripheral(-85, "Detection_Zone"));
    // The same -85 keeps whichever zone was passed in, while -88 takes an open door back to
    // Detection_Zone.
    assertEquals(Zone.Opening_Zone, BadgeBLEServiceKt.ZonePeripheral(-85, "Opening_Zone"));
    assertEquals(Zone.Detection_Zone, BadgeBLEServiceKt.ZonePeripheral(-88, "Opening_Zone"));

    // The ihm variant is stricter: it gives Opening_Zone at -68, Detection_Zone at -77 where
    // ZonePeripheral gives Opening_Zone, and Far_Zone one step lower at -78.
    assertEquals(Zone.Opening_Zone, BadgeBLEServiceKt.ZonePeripheral_ihm(-68, "Far_Zone"));
    assertEquals(Zone.Detection_Zone, BadgeBLEServiceKt.ZonePeripheral_ihm(-77, "Opening_Zone"));
    assertEquals(Zone.Far_Zone, BadgeBLEServiceKt.ZonePeripheral_ihm(-78, "Opening_Zone"));
  }

  @Test
  public void kalmanUpdateAndMovingAverage() {
    KalmanFilter kalman = new KalmanFilter(-70);
    assertEquals(-70, kalman.getEstimatedRSSI(), DELTA);
    // A single update from -70 towards a reading of -60 moves the estimate 4.16 of the 10 dB gap,
    // to -65.84.
    kalman.applyFilter(-60);
    assertEquals(-65.84, kalman.getEstimatedRSSI(), DELTA);

    KalmanFilter average = new KalmanFilter(-70);
    // A positive reading before any valid one gives the -100 floor.
    average.rssi_average(5);
    assertEquals(-100, average.getEstimatedRSSI(), DELTA);
    average.rssi_average(-70);
    average.rssi_average(-60);
    // After -70 and -60 the estimate is (-70 - 62.5) / 2 = -66.25.
    assertEquals((-70 - 62.5) / 2, average.getEstimatedRSSI(), DELTA);
    // Above the badge threshold the raw reading counts and the window is left alone.
    average.rssi_average(-30);
    assertEquals(-30, average.getEstimatedRSSI(), DELTA);
    // A later positive reading gives -62.5, not the -100 floor.
    average.rssi_average(3);
    assertEquals(-62.5, average.getEstimatedRSSI(), DELTA);
    // Eight equal readings fill the window with one value, so the average stays at -62.5.
    for (int i = 0; i < 8; i++) average.rssi_average(-62.5);
    assertEquals(-62.5, average.getEstimatedRSSI(), DELTA);
  }

  @Test
  public void sensitivityOffsetsShiftTheThresholds() {
    // With a connection offset of 5, -82 reaches Opening_Zone where the base threshold is -77, and
    // -43 reaches Badge_Mode_Zone where the base is -38; Far_Zone at -100 does not move.
    BadgeBLEService.Companion.update_rssi_connection(0, 5);
    assertEquals(Zone.Opening_Zone, BadgeBLEServiceKt.ZonePeripheral(-82, "Unknown"));
    assertEquals(Zone.Far_Zone, BadgeBLEServiceKt.ZonePeripheral(-100, "Unknown"));
    assertEquals(Zone.Badge_Mode_Zone, BadgeBLEServiceKt.ZonePeripheral(-43, "Unknown"));
    BadgeBLEService.Companion.update_rssi_connection(5, 0);
    // Back at 0, -82 is again Detection_Zone.
    assertEquals(Zone.Detection_Zone, BadgeBLEServiceKt.ZonePeripheral(-82, "Unknown"));

    BadgeBLEService.Companion.update_rssi_open(0, 5);
    BadgeBLEService.Companion.update_rssi_open(5, 2);
    // The last two FirebaseAnalytics log lines hold the open offset's effect: -66 at offset 5 and
    // -63 at offset 2, three dB for three steps.
    List<String> logged = ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(log -> log.msg).collect(Collectors.toList());
    assertTrue(logged.get(logged.size() - 2).contains("RSSI_Device=-66"));
    assertTrue(logged.get(logged.size() - 1).contains("RSSI_Device=-63"));
    BadgeBLEService.Companion.update_rssi_open(2, 0);
  }

  /**
   * device_id is the upper-case identity, so board("a1", ...) is found by parse as "A1".
   */
  private static String board(String id, String title, String key, String relays) {
    return "{\"identity\":\"" + id + "\",\"name\":\"" + id + "\",\"device_type\":8,\"device_id\":\"" + id.toUpperCase() + "\",\"title\":\"" + title
        + "\",\"key\":\"" + key + "\",\"peripherals\":[],\"relay_mainlibre_status\":[true,false,false],\"relay_access_mobile_v2\":" + relays + "}";
  }

  @Test
  public void storedBoardsRelaySearchesAndTheOpenStateClaim() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    BadgeBLEService.Companion.setContext(app);
    String relays = "[{\"type\":1,\"mode\":2},{\"type\":2,\"mode\":1},{\"type\":0,\"mode\":1}]";
    new AppPreferences(app).put("relays", "{\"s1\":{\"name\":\"Home\",\"boards\":["
        + board("a1", "Door", "00", relays) + "," + board("a2", "", "00", relays) + "," + board("a3", "Door", "", relays) + ","
        + board("a4", "Door", "00", "[{\"type\":1,\"mode\":2},{\"type\":1,\"mode\":2}]") + ","
        + board("a5", "Door", "00", "[{\"type\":0,\"mode\":2},{\"type\":-1,\"mode\":1},{\"type\":0,\"mode\":1}]") + ","
        + board("a6", "Door", "00", "[{\"type\":0,\"mode\":2},{\"type\":0,\"mode\":1},{\"type\":2,\"mode\":0}]") + "]},"
        + "\"s2\":{\"boards\":[" + board("b1", "Door", "00", relays) + "]}}");
    // Only A1 and A6 come back. Each dropped entry differs from a1 in one place: a2 has an empty
    // title, a3 an empty key, a4 only two relay entries, a5 a relay of type -1, and b1 sits in a
    // site without a name.
    List<Device> devices = BadgeBLEService.Companion.parse();
    assertEquals(List.of("A1", "A6"), devices.stream().map(Device::getDeviceId).collect(Collectors.toList()));

    BadgeBLEService.Companion.reset_listDeviceAccess();
    BadgeBLEService service = Robolectric.buildService(BadgeBLEService.class).get();
    // a1's relays are type 1, type 2 and type 0. The active lookup gives index 1, the type-2
    // relay, and is found by the lower-case identity; the passive lookup gives index 0, the type-1
    // relay, and is found by the upper-case id.
    assertEquals(1, service.lookForIndex_relML_Active("a1"));
    assertEquals(0, service.lookForIndex_relML_Passive("A1"));
    // a6 has its active-gesture and hands-free relays on legacy.
    assertEquals(-1, service.lookForIndex_relML_Active("A6"));
    // a6's type-2 relay at index 2 has mode 0 and still gives -1.
    assertEquals(-1, service.lookForIndex_relML_Passive("A6"));
    // b1 was not parsed, so it has no index.
    assertEquals(-1, service.lookForIndex_relML_Passive("B1"));

    // A report with no relay claims the open state for its thread; another thread's reports are
    // dropped until the claim is released.
    Thread other = new Thread(() -> BadgeBLEService.Companion.editOpenState("C0:FF:EE:00:00:01", "", -1, -1, 8, OpenStateDoor.Clos, 8));
    other.start();
    other.join();
    // The log count taken here shows whether the next report is logged.
    int logged = ShadowLog.getLogsForTag("FirebaseAnalytics").size();
    BadgeBLEService.Companion.editOpenState("C0:FF:EE:00:00:01", "", 0, -1, 8, OpenStateDoor.Clos, 8);
    assertEquals(logged, ShadowLog.getLogsForTag("FirebaseAnalytics").size());
    BadgeBLEServiceKt.setThread_id_open_state(-1);
    BadgeBLEService.Companion.editOpenState("C0:FF:EE:00:00:01", "", 0, -1, 8, OpenStateDoor.Clos, 8);
    assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(logged).msg.startsWith("ble_open_status"));
    // This report carries a relay, so it logs ble_open_status without taking the claim, and the id
    // stays -1.
    assertEquals(-1, BadgeBLEServiceKt.getThread_id_open_state());
  }
}
