package com.fenririx.portaphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.fenririx.backgroundMode.mainlibre.BadgeBLEService;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.grandcentrix.tray.AppPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.CompanyServer;
import standin.RelayBoard;

/**
 * Launches the app as the start does: host settings pointed at the server stand-in, MainActivity
 * through Robolectric, the module from MainApplication's React Native host. Each test class runs
 * in its own JVM (the app keeps its connection state in statics).
 */
public class AppHarness implements AutoCloseable {
  public final Application app = RuntimeEnvironment.getApplication();
  public final AppPreferences preferences = new AppPreferences(app);
  public final CompanyServer server = new CompanyServer(line -> System.out.println("server " + line));
  /** Events sent to JavaScript, as "name payload". */
  public final List<String> events = new CopyOnWriteArrayList<>();
  public ActivityController<MainActivity> activity;
  /** What the relay board stand-ins report. */
  public final List<String> boards = new CopyOnWriteArrayList<>();
  /** The front door's board: relay 0 proximity, hands-free; relay 1 liberty, active gesture; relay 2 legacy. */
  public RelayBoard door;
  public BadgeBLEService bleService;
  public NativeModule module;

  public AppHarness() {
    preferences.put("zmq_host_activation", server.activationHost());
    preferences.put("zmq_host_ciphered", server.cipheredHost());
    preferences.put("api_host", "https://127.0.0.1:" + closedPort() + "/oauth2");
    ReactContext.javaScript = (name, data) -> events.add(name + " " + data);
    phone(app);
  }

  /** The phone the app runs on: on Wi-Fi, with Bluetooth on and an accelerometer. */
  public static void phone(Application app) {
    NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    shadowOf(connectivity).setActiveNetworkInfo(wifi);
    shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    shadowOf((android.hardware.SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
        .addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER));
  }

  /**
   * The server sends the relays (the front door, a gate on an LHF board, an old legacy door), the
   * app enables hands-free opening, and the BLE service it asks for starts as Android would.
   */
  public AppHarness enableBle() throws Exception {
    until(() -> received("hello").size() == 1);
    String board = "\"peripherals\":[],\"name\":";
    server.send(preferences.getString("identity", ""), "{\"header\":{\"event\":\"bc_sp_relays\"},\"body\":{\"sites\":{\"s1\":{\"name\":\"Home\",\"boards\":["
        + "{\"identity\":\"door-a\",\"device_type\":8,\"device_id\":\"0A1B2C3D\",\"title\":\"Front door\",\"key\":\"" + DOOR_KEY + "\"," + board + "\"Front door\",\"relay_access_mobile_v2\":[{\"type\":1,\"mode\":2},{\"type\":2,\"mode\":1},{\"type\":0,\"mode\":0}]},"
        + "{\"identity\":\"gate-b\",\"device_type\":2,\"device_id\":\"00000B0B\",\"title\":\"Gate\",\"key\":\"" + DOOR_KEY + "\"," + board + "\"Gate\",\"relay_access_mobile_v2\":[{\"type\":2,\"mode\":2},{\"type\":-1,\"mode\":0},{\"type\":-1,\"mode\":0}]},"
        + "{\"identity\":\"old-c\",\"device_type\":8,\"device_id\":\"00000C0C\",\"title\":\"Old\",\"key\":\"" + DOOR_KEY + "\"," + board + "\"Old\",\"relay_access_mobile_v2\":[{\"type\":0,\"mode\":2},{\"type\":-1,\"mode\":0},{\"type\":0,\"mode\":0}]}]}}}}");
    until(() -> preferences.getString("relays", "").contains("old-c"));
    door = new RelayBoard("C0:FF:EE:00:00:0A", "0A1B2C3D", DOOR_KEY, boards::add);
    answer("configure", map("enableMainLibreFunctionApp", true), false);
    android.content.Intent intent;
    do {
      until(() -> shadowOf(app).peekNextStartedService() != null);
      intent = shadowOf(app).getNextStartedService();
    } while (!intent.getComponent().getClassName().equals(BadgeBLEService.class.getName()));
    bleService = Robolectric.buildService(BadgeBLEService.class, intent).create().startCommand(0, 1).get();
    android.app.ActivityManager.RunningServiceInfo running = new android.app.ActivityManager.RunningServiceInfo();
    running.service = intent.getComponent();
    shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(List.of(running));
    return this;
  }

  public static final String DOOR_KEY = "2b7e151628aed2a6abf7158809cf4f3c";

  /** The editOpenState events sent to JavaScript. */
  public List<String> openStates() {
    List<String> found = new java.util.ArrayList<>();
    for (String event : events) if (event.startsWith("editOpenState ")) found.add(event.substring(14));
    return found;
  }

  /** The phone's accelerometer reads these values (x, y, z). */
  public static void accelerometer(Application app, float... values) {
    android.hardware.SensorManager sensors = (android.hardware.SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    shadowOf(sensors).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder
        .newBuilder(sensors.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER), values).build());
  }

  /** A port on this machine where nothing listens. */
  public static int closedPort() {
    try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
      return socket.getLocalPort();
    } catch (java.io.IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** A ReadableMap from alternating keys and values. */
  public static com.facebook.react.bridge.WritableNativeMap map(Object... keysAndValues) {
    Map<String, Object> values = new LinkedHashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) values.put((String) keysAndValues[i], keysAndValues[i + 1]);
    return Arguments.makeNativeMap(values);
  }

  /** Calls a module method whose last parameter is a callback and waits for its answer. */
  public List<Object> answer(String name, Object... args) throws Exception {
    AtomicReference<Object[]> answer = new AtomicReference<>();
    Object[] all = Arrays.copyOf(args, args.length + 1);
    all[args.length] = (Callback) values -> answer.set(values);
    call(name, all);
    until(() -> answer.get() != null);
    return Arrays.asList(answer.get());
  }

  /** The messages the server received whose header event is the given one. */
  public List<List<String>> received(String event) {
    List<List<String>> found = new java.util.ArrayList<>();
    for (List<String> frames : server.received) {
      if (frames.get(frames.size() - 1).contains("\"event\":\"" + event + "\"")) found.add(frames);
    }
    return found;
  }

  public AppHarness launch() {
    activity = Robolectric.buildActivity(MainActivity.class).setup();
    module = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getNativeModules().get(0);
    return this;
  }

  /** Calls a module method by name, as JavaScript does. */
  public void call(String name, Object... args) throws Exception {
    for (Method method : module.getClass().getMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == args.length) {
        method.setAccessible(true);
        method.invoke(module, args);
        return;
      }
    }
    throw new NoSuchMethodException(name);
  }

  /** Runs the main looper until the condition holds, failing after fifteen seconds. */
  public static void until(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      Thread.sleep(10);
    }
  }

  @Override
  public void close() {
    server.close();
  }
}
