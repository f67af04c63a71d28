package com.fenririx.portaphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.grandcentrix.tray.AppPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.CompanyServer;

/**
 * Launches the app as the start does: host settings pointed at the server stand-in, MainActivity
 * through Robolectric, the module from MainApplication's React Native host. Each test class runs
 * in its own JVM (the app keeps its connection state in statics).
 */
public class AppHarness implements AutoCloseable {
  public final Application app = RuntimeEnvironment.getApplication();
  public final AppPreferences preferences = new AppPreferences(app);
  public final CompanyServer server = new CompanyServer(line -> {});
  /** Events sent to JavaScript, as "name payload". */
  public final List<String> events = new CopyOnWriteArrayList<>();
  public ActivityController<MainActivity> activity;
  public NativeModule module;

  public AppHarness() {
    preferences.put("zmq_host_activation", server.activationHost());
    ReactContext.javaScript = (name, data) -> events.add(name + " " + data);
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

  /** Runs the main looper until the condition holds, failing after ten seconds. */
  public static void until(BooleanSupplier condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 10000;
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
