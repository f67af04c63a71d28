package com.fenririx.portaphone;

import static com.fenririx.portaphone.AppHarness.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenririx.backgroundMode.WebSocketClient;
import com.fenririx.backgroundMode.ZMQInstance;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SocketIoServer;

/**
 * With the activation port silent, the probe picks socket.io; tokens from JavaScript let the link
 * up, messages go both ways, and a server drop reconnects or, soon after connecting, asks for a token.
 * A host that cannot be parsed connects nowhere, and connect errors stop at the retry maximum.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketIoTransportTest {
  @Test
  public void socketIoCarriesTheLink() throws Exception {
    try (AppHarness harness = new AppHarness(); SocketIoServer socketIo = new SocketIoServer(line -> {})) {
      harness.preferences.put("zmq_host_activation", "tcp://127.0.0.1:" + AppHarness.closedPort());
      harness.preferences.put("ws_host", socketIo.host());
      harness.launch();
      AppHarness.until(() -> ZMQInstance.ZMQOverWSCheck);
      assertTrue(harness.preferences.getBoolean("zmq_over_ws", false));

      harness.answer("configure", map("access_token", "token-A", "refresh_token", "refresh-A",
          "access_token_expires_in", String.valueOf(System.currentTimeMillis() + 3600000), "api_account", 1), false);
      AppHarness.until(() -> socketIo.received.stream().anyMatch(m -> m.contains("hello")));
      assertTrue(harness.events.contains("zmqReady "));
      assertTrue(socketIo.received.get(0).contains("\"socket_type\":false"));

      harness.answer("message", map("socket", "open", "callee", "board-1", "message", "hi"));
      AppHarness.until(() -> socketIo.received.stream().anyMatch(m -> m.contains("[\"board-1\",\"hi\"]")));
      socketIo.send("from the server");
      AppHarness.until(() -> harness.events.contains("message \"from the server\""));

      // A drop long after connecting reconnects within the retry limit.
      int hellos = hellos(socketIo.received);
      ZMQInstance.WSSocket.connectedSince -= 60000;
      socketIo.disconnect();
      AppHarness.until(() -> hellos(socketIo.received) == hellos + 1);

      // A drop soon after connecting counts a retry and asks for a token instead of reconnecting.
      socketIo.disconnect();
      AppHarness.until(() -> ZMQInstance.ws_reconnect_retry == 1);
      Thread.sleep(1500);
      assertEquals(hellos + 1, hellos(socketIo.received));

      // A host that cannot be parsed leaves the client without a socket, and setSocket returns.
      ZMQInstance.wsHost = "http://[";
      new WebSocketClient().setSocket();

      // Connect errors reconnect only up to the retry maximum.
      try (ServerSocket refusing = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
        AtomicInteger attempts = new AtomicInteger();
        new Thread(() -> {
          try {
            while (true) {
              refusing.accept().close();
              attempts.incrementAndGet();
            }
          } catch (IOException e) {
          }
        }).start();
        ZMQInstance.wsHost = "http://127.0.0.1:" + refusing.getLocalPort();
        ZMQInstance.resetCounters();
        ZMQInstance.WS_RECONNECT_RETRY_MAX = 2;
        new WebSocketClient().setSocket();
        AppHarness.until(() -> attempts.get() >= 3);
        Thread.sleep(1500);
        int made = attempts.get();
        Thread.sleep(1500);
        assertEquals(made, attempts.get());
      }
    }
  }

  private static int hellos(List<String> received) {
    return (int) received.stream().filter(m -> m.contains("\\\"event\\\":\\\"hello\\\"")).count();
  }
}
