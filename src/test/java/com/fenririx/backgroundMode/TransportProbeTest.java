/*
 * Launches the app through AppHarness and, for each activation host, runs enable again and reads
 * which transport the probe chose, checking that the stored zmq_over_ws preference agrees with
 * ZMQOverWS.
 */
package com.fenririx.backgroundMode;

import static org.junit.Assert.assertEquals;

import com.fenririx.portaphone.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** enableMode's probe keeps ZeroMQ only when the activation host parses and its port answers. */
@RunWith(RobolectricTestRunner.class)
public class TransportProbeTest {
  private static boolean probe(AppHarness harness, String host) throws Exception {
    // enable starts no loop while the last one is pending or running.
    AppHarness.until(() -> ReactNativeNBackgroundMode.zmqThread.getState() == Thread.State.TERMINATED);
    // Cleared first so the wait below ends only once this probe has set it again.
    ZMQInstance.ZMQOverWSCheck = false;
    ZMQInstance.ZMQHostActivation = host;
    harness.answer("enable");
    AppHarness.until(() -> ZMQInstance.ZMQOverWSCheck);
    // The default is the opposite of ZMQOverWS, so a missing preference fails.
    assertEquals(ZMQInstance.ZMQOverWS, harness.preferences.getBoolean("zmq_over_ws", !ZMQInstance.ZMQOverWS));
    return ZMQInstance.ZMQOverWS;
  }

  @Test
  public void probeChoosesTheTransportFromTheHost() throws Exception {
    ZMQInstance.connectSocket = false;
    try (AppHarness harness = new AppHarness().launch()) {
      AppHarness.until(() -> ZMQInstance.ZMQOverWSCheck);
      String open = harness.server.activationHost();
      assertEquals(false, probe(harness, open));
      assertEquals(true, probe(harness, "tcp://127.0.0.1:" + AppHarness.closedPort()));
      assertEquals(true, probe(harness, "tcp://127.0.0.1"));
      assertEquals(true, probe(harness, open.replace("tcp://", "")));
    }
  }
}
