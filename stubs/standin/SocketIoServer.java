/*
 * Stand-in for the company's socket.io endpoint (served by netty-socketio) on 127.0.0.1, at the
 * path the app's WebSocketClient sets. It admits a client only with an "Authorization: Bearer"
 * header, reports every "message" it gets, emits "message" to the app's main link on demand and
 * can drop that link, as the server does when it ends a session. As the push manager it answers a
 * ring acknowledgement on the connection it came from, as CompanyServer does.
 */
package standin;

import com.corundumstudio.socketio.AuthorizationResult;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class SocketIoServer implements AutoCloseable {
  private final SocketIOServer server;
  private final int port;
  private volatile SocketIOClient client;
  /** How the push manager answers a ring acknowledgement (see CompanyServer). */
  public volatile String pushAnswer = "ack";
  /** Every message received, as JSON text. */
  public final List<String> received = new CopyOnWriteArrayList<>();

  public SocketIoServer(Consumer<String> report) throws IOException {
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    Configuration configuration = new Configuration();
    configuration.setHostname("127.0.0.1");
    configuration.setPort(port);
    configuration.setContext("/waQxY3uRqZFiOQ");
    configuration.setAuthorizationListener(data -> {
      String authorization = data.getHttpHeaders().get("Authorization");
      report.accept("handshake with Authorization: " + authorization);
      return authorization != null && authorization.startsWith("Bearer ") ? AuthorizationResult.SUCCESSFUL_AUTHORIZATION : AuthorizationResult.FAILED_AUTHORIZATION;
    });
    server = new SocketIOServer(configuration);
    server.addConnectListener(connected -> report.accept("client connected"));
    server.addDisconnectListener(disconnected -> report.accept("client disconnected"));
    ObjectMapper json = new ObjectMapper();
    server.addEventListener("message", Map.class, (from, data, ack) -> {
      String text = json.writeValueAsString(data);
      received.add(text);
      report.accept("received " + text);
      String answer = CompanyServer.answerToRingAck(text.replace("\\\"", "\""), pushAnswer);
      if (answer != null) {
        from.sendEvent("message", answer);
      } else if (text.contains("hello")) {
        client = from;
      }
    });
    server.start();
  }

  /** The address the app's ws_host setting points at. */
  public String host() {
    return "http://127.0.0.1:" + port;
  }

  public boolean connected() {
    return client != null && client.isChannelOpen();
  }

  public void send(String text) {
    client.sendEvent("message", text);
  }

  /** Ends the app's session from the server side. */
  public void disconnect() {
    client.disconnect();
  }

  @Override
  public void close() {
    server.stop();
  }
}
