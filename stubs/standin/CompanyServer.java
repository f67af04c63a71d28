/*
 * Stand-in for the company server (a server that commands other machines, not rebuilt here):
 * ZeroMQ ROUTERs on 127.0.0.1 where the app's DEALERs connect, one plain (the activation socket)
 * and one CURVE server with its own key pair (the ciphered socket). It reports every message it
 * receives, frame by frame, and sends a JSON message to a connected identity on demand, through
 * the socket that identity last spoke on.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

public class CompanyServer implements AutoCloseable {
  private final ZContext context = new ZContext();
  private final ConcurrentLinkedQueue<String[]> outgoing = new ConcurrentLinkedQueue<>();
  private final Map<String, ZMQ.Socket> routes = new ConcurrentHashMap<>();
  private final Consumer<String> report;
  private final ZMQ.Socket activation;
  private final ZMQ.Socket ciphered;
  private final ZMQ.Curve.KeyPair keyPair = ZMQ.Curve.generateKeyPair();
  private final Thread loop;
  private volatile boolean running = true;
  /** Every message received, as its frames: the sender's identity first. */
  public final List<List<String>> received = new CopyOnWriteArrayList<>();

  public CompanyServer(Consumer<String> report) {
    this.report = report;
    activation = context.createSocket(SocketType.ROUTER);
    activation.bind("tcp://127.0.0.1:*");
    ciphered = context.createSocket(SocketType.ROUTER);
    ciphered.setCurveServer(true);
    ciphered.setCurveSecretKey(keyPair.secretKey.getBytes(ZMQ.CHARSET));
    ciphered.bind("tcp://127.0.0.1:*");
    loop = new Thread(this::serve, "company-server");
    loop.setDaemon(true);
    loop.start();
  }

  /** The address the app's zmq_host_activation setting points at. */
  public String activationHost() {
    return activation.getLastEndpoint();
  }

  /** The address the app's zmq_host_ciphered setting points at. */
  public String cipheredHost() {
    return ciphered.getLastEndpoint();
  }

  /** The server's public key in Z85, which the app takes as sKey. */
  public String publicKey() {
    return keyPair.publicKey;
  }

  /** The identity of the last DEALER that sent anything, or null. */
  public String lastIdentity() {
    return received.isEmpty() ? null : received.get(received.size() - 1).get(0);
  }

  public void send(String identity, String json) {
    outgoing.add(new String[] {identity, json});
  }

  private void serve() {
    ZMQ.Poller poller = context.createPoller(2);
    poller.register(activation, ZMQ.Poller.POLLIN);
    poller.register(ciphered, ZMQ.Poller.POLLIN);
    while (running) {
      String[] message;
      while ((message = outgoing.poll()) != null) {
        ZMQ.Socket socket = routes.getOrDefault(message[0], activation);
        socket.sendMore(message[0]);
        socket.send(message[1]);
        report.accept("sent to " + message[0] + ": " + message[1]);
      }
      poller.poll(20);
      for (int i = 0; i < 2; i++) {
        if (poller.pollin(i)) receive(poller.getSocket(i), i == 1 ? "ciphered " : "");
      }
    }
    poller.close();
  }

  private void receive(ZMQ.Socket socket, String kind) {
    List<String> frames = new ArrayList<>();
    frames.add(socket.recvStr());
    while (socket.hasReceiveMore()) frames.add(socket.recvStr());
    routes.put(frames.get(0), socket);
    received.add(frames);
    report.accept("received " + kind + frames);
  }

  @Override
  public void close() {
    running = false;
    try {
      loop.join(2000);
    } catch (InterruptedException ignored) {
    }
    context.close();
  }
}
