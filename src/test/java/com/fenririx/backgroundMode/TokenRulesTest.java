package com.fenririx.backgroundMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.lang.reflect.Method;

import net.grandcentrix.tray.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What decides token calls without a server: the need for a token, getAuth's early answers, the pins. */
@RunWith(RobolectricTestRunner.class)
public class TokenRulesTest {
  private static boolean needToGetToken(WebSocketClient client) throws Exception {
    Method method = WebSocketClient.class.getDeclaredMethod("needToGetToken");
    method.setAccessible(true);
    return (boolean) method.invoke(client);
  }

  @Test
  public void tokenRules() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Analytics.init(app);
    ZMQInstance.api_account_retry = ZMQInstance.API_ACCOUNT_RETRY_MAX;
    ZMQInstance.refresh_token_retry = ZMQInstance.REFRESH_TOKEN_RETRY_MAX;
    ZMQInstance.access_token_retry = ZMQInstance.ACCESS_TOKEN_RETRY_MAX;
    // With every retry used up, getAuth calls nothing and still answers true.
    WebSocketClient client = new WebSocketClient();
    assertTrue(needToGetToken(client));

    ZMQInstance.access_token = "token";
    ZMQInstance.refresh_token = "refresh";
    ZMQInstance.api_account = 1;
    ZMQInstance.access_token_expires_in = System.currentTimeMillis() + 120000;
    assertFalse(needToGetToken(client));
    ZMQInstance.access_token_expires_in = System.currentTimeMillis() + 30000;
    assertTrue(needToGetToken(client));
    ZMQInstance.access_token_expires_in = System.currentTimeMillis() + 120000;
    ZMQInstance.api_account = -1;
    assertTrue(needToGetToken(client));
    ZMQInstance.api_account = 1;
    ZMQInstance.refresh_token = "";
    assertTrue(needToGetToken(client));

    // Another caller renewed the token meanwhile: nothing else is tried.
    ZMQInstance.api_account = 0;
    ZMQInstance.resetCounters();
    assertTrue(ZMQInstance.getAuth("id", "secret", null, "older token", false));
    assertEquals(0, ZMQInstance.api_account_retry);

    // Account creation without an API host fails at once and counts the try.
    ZMQInstance.apiHost = "";
    new AppPreferences(app).put("api_host", "");
    assertFalse(ZMQInstance.getAuth("id", "secret", app, "token", false));
    assertEquals(1, ZMQInstance.api_account_retry);

    // Certificates are pinned for three hosts only; any other makes the pinner throw.
    ZMQInstance.apiHost = "https://127.0.0.1:9/oauth2";
    assertThrows(IllegalArgumentException.class, () -> ZMQInstance.createAccountAPI("id", "secret", app));
  }
}
