/*
 * Stand-in for the company server (a server that commands other machines, not rebuilt here): a
 * ZeroMQ ROUTER on 127.0.0.1 where the app's activation DEALER connects. It reports every
 * message it receives, frame by frame, and sends a JSON message to a connected identity on demand.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.zeromq.SocketType;
import org.zeromq.ZContext;
import org.zeromq.ZMQ;

public class CompanyServer implements AutoCloseable {
  private final ZContext context = new ZContext();
  private final ConcurrentLinkedQueue<String[]> outgoing = new ConcurrentLinkedQueue<>();
  private final Consumer<String> report;
  private final String activationHost;
  private final Thread loop;
  private volatile boolean running = true;
  /** Every message received, as its frames: the sender's identity first. */
  public final List<List<String>> received = new CopyOnWriteArrayList<>();

  public CompanyServer(Consumer<String> report) {
    this.report = report;
    ZMQ.Socket router = context.createSocket(SocketType.ROUTER);
    router.setReceiveTimeOut(20);
    router.bind("tcp://127.0.0.1:*");
    activationHost = router.getLastEndpoint();
    loop = new Thread(() -> serve(router), "company-server");
    loop.setDaemon(true);
    loop.start();
  }

  /** The address the app's zmq_host_activation setting points at. */
  public String activationHost() {
    return activationHost;
  }

  /** The identity of the last DEALER that sent anything, or null. */
  public String lastIdentity() {
    return received.isEmpty() ? null : received.get(received.size() - 1).get(0);
  }

  public void send(String identity, String json) {
    outgoing.add(new String[] {identity, json});
  }

  private void serve(ZMQ.Socket router) {
    while (running) {
      String[] message;
      while ((message = outgoing.poll()) != null) {
        router.sendMore(message[0]);
        router.send(message[1]);
        report.accept("sent to " + message[0] + ": " + message[1]);
      }
      byte[] frame = router.recv();
      if (frame == null) continue;
      List<String> frames = new ArrayList<>();
      frames.add(new String(frame, ZMQ.CHARSET));
      while (router.hasReceiveMore()) frames.add(router.recvStr());
      received.add(frames);
      report.accept("received " + frames);
    }
    router.close();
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
