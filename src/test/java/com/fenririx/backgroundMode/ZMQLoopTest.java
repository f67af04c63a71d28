package com.fenririx.backgroundMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import com.fenririx.portaphone.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The ZeroMQ loop: idle polls answer empty, enable keeps the running loop, an interrupt ends it. */
@RunWith(RobolectricTestRunner.class)
public class ZMQLoopTest {
  @Test
  public void loopPollsIdlyRunsOnceAndStopsOnInterrupt() throws Exception {
    try (AppHarness harness = new AppHarness().launch()) {
      AppHarness.until(() -> harness.events.contains("zmqReady "));
      synchronized (ZMQInstance.class) {
        assertEquals("", ZMQInstance.receiveMessage());
        assertEquals("", ZMQInstance.receiveMonitor());
      }

      Thread loop = ReactNativeNBackgroundMode.zmqThread;
      harness.answer("enable");
      assertSame(loop, ReactNativeNBackgroundMode.zmqThread);

      // ZeroMQ's own waits take an interrupt for themselves; one that comes while the loop sleeps
      // between its steps ends it.
      long end = System.currentTimeMillis() + 15000;
      while (loop.isAlive() && System.currentTimeMillis() < end) {
        if (loop.getState() == Thread.State.TIMED_WAITING) {
          loop.interrupt();
          loop.join(3000);
        }
      }
      assertFalse(loop.isAlive());
    }
  }
}
