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
  public NativeModule module;

  public AppHarness() {
    preferences.put("zmq_host_activation", server.activationHost());
    preferences.put("zmq_host_ciphered", server.cipheredHost());
    preferences.put("api_host", "https://127.0.0.1:" + closedPort() + "/oauth2");
    ReactContext.javaScript = (name, data) -> events.add(name + " " + data);
    NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    shadowOf(connectivity).setActiveNetworkInfo(wifi);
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
