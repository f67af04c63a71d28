/*
 * Sends a connectivity-change broadcast once the first hello has arrived. It checks that this
 * causes exactly one reconnect, whose hello reports wifi as connectionInfo.
 */
package com.fenririx.portaphone;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A network change while the socket exists makes one reconnect, and the hello tells the connection. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {
  @Test
  public void networkChangeReconnectsOnce() throws Exception {
    try (AppHarness harness = new AppHarness().launch()) {
      AppHarness.until(() -> harness.received("hello").size() == 1);
      harness.app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
      AppHarness.until(() -> harness.received("hello").size() == 2);
      JSONObject data = new JSONObject(harness.received("hello").get(1).get(1)).getJSONObject("body").getJSONObject("data");
      assertEquals("wifi", data.getString("connectionInfo"));
      // Waiting 2.5 s gives any extra reconnect time to show up; the hello count must still be
      // two.
      Thread.sleep(2500);
      assertEquals(2, harness.received("hello").size());
    }
  }
}
