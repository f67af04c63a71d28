/*
 * Stand-in for the company server (a server that commands other machines, not rebuilt here):
 * ZeroMQ ROUTERs on 127.0.0.1 where the app's DEALERs connect, one plain (the activation socket)
 * and one CURVE server with its own key pair (the ciphered socket, where the push manager also
 * listens), and a CURVE PULL for one-shot ring acknowledgements. It reports every message it
 * receives, frame by frame, and sends a JSON message to a connected identity on demand, through
 * the socket that identity last spoke on. As the push manager it answers each nse_ps_ring_ack as
 * told: "ack" (ps_nse_ring_ack), "hangup" (ps_nse_hangup_call), "bad" (text that is not JSON) or
 * "none" (no answer).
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
  private final ZMQ.Socket pull;
  /** How the push manager answers a ring acknowledgement. */
  public volatile String pushAnswer = "ack";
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
    pull = context.createSocket(SocketType.PULL);
    pull.setCurveServer(true);
    pull.setCurveSecretKey(keyPair.secretKey.getBytes(ZMQ.CHARSET));
    pull.bind("tcp://127.0.0.1:*");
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

  /** The address the app's zmq_host_pull_ciphered setting points at. */
  public String pullHost() {
    return pull.getLastEndpoint();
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
    ZMQ.Poller poller = context.createPoller(3);
    poller.register(activation, ZMQ.Poller.POLLIN);
    poller.register(ciphered, ZMQ.Poller.POLLIN);
    poller.register(pull, ZMQ.Poller.POLLIN);
    while (running) {
      String[] message;
      while ((message = outgoing.poll()) != null) {
        ZMQ.Socket socket = routes.getOrDefault(message[0], activation);
        socket.sendMore(message[0]);
        socket.send(message[1]);
        report.accept("sent to " + message[0] + ": " + message[1]);
      }
      poller.poll(20);
      // Every socket is drained whatever the poll reported: a signal taken by a send can hide a
      // waiting message from the poll.
      while (receive(activation, "") | receive(ciphered, "ciphered ") | receive(pull, "pull ")) { }
    }
    poller.close();
  }

  private boolean receive(ZMQ.Socket socket, String kind) {
    String first = socket.recvStr(ZMQ.DONTWAIT);
    if (first == null) return false;
    List<String> frames = new ArrayList<>();
    frames.add(first);
    while (socket.hasReceiveMore()) frames.add(socket.recvStr());
    received.add(frames);
    report.accept("received " + kind + frames);
    if (socket == pull) return true;
    routes.put(frames.get(0), socket);
    String answer = answerToRingAck(frames.get(frames.size() - 1), pushAnswer);
    if (answer != null) send(frames.get(0), answer);
    return true;
  }

  /** The push manager's answer to a message, or null when it is no ring acknowledgement or none is due. */
  static String answerToRingAck(String message, String how) {
    if (!message.contains("\"event\":\"nse_ps_ring_ack\"")) return null;
    switch (how) {
      case "ack":
        return "{\"header\":{\"event\":\"ps_nse_ring_ack\"},\"body\":{}}";
      case "hangup":
        return "{\"header\":{\"event\":\"ps_nse_hangup_call\"},\"body\":{}}";
      case "bad":
        return "not json";
      default:
        return null;
    }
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
