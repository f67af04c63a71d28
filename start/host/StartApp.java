/*
 * Starts the app as Android and React Native would, under Robolectric, and plays the JavaScript
 * side from a script (-Dstart.script=FILE). Robolectric creates MainApplication and launches
 * MainActivity; the React Native stand-in builds the packages of MainApplication's host, and this
 * host then calls getConstants() and initialize() on each module as the bridge does. The host's
 * settings point every host of the app at the stand-ins on 127.0.0.1 before launch (the OAuth API
 * at an address where nothing listens).
 *
 * Settings first, then steps, one a line (# starts a comment; $SERVER_KEY stands for the server
 * stand-in's public key, $NO_HOST for an address where nothing listens):
 *   setting KEY VALUE              before launch: a preference of the app (only at the top)
 *   call METHOD [JSON arguments]   call a module method as JavaScript does; callbacks print
 *   server JSON                    the server stand-in sends JSON to the app (over socket.io
 *                                  when the app is connected there, else to its ZeroMQ identity)
 *   server disconnect              the socket.io stand-in ends the app's session
 *   push JSON                      Firebase delivers a push with that data to the push service
 *   pushmanager ack|hangup|bad|none  how the push manager stand-in answers ring acknowledgements
 *   wait MS                        let the app run for MS milliseconds
 *   broadcast ACTION               Android sends a broadcast with that action
 *   grant PERMISSION / deny PERMISSION   Android grants or refuses a permission to the app
 *   clock MS                       Android's clock moves MS milliseconds on; due alarms fire
 *   permission grant|deny          the user answers the app's last permission request
 *   result CODE RESULT             an activity started for a result returns RESULT (-1 ok, 0 cancel)
 *   rotate                         the device turns: MainActivity gets a configuration change
 *   location off|on                the user switches location; off also runs the Play services
 *                                  check that requestLocationPermission makes below SDK 31 (on
 *                                  SDK 35 it reports location at once)
 *   board ADDRESS DEVICE_ID KEY    a relay board stand-in at that Bluetooth address, with its
 *                                  device id and AES key (32 hex digits)
 *   board ADDRESS answer CODE      the board notifies CODE (an open state) for its next title
 *   board ADDRESS counter N        the board's last accepted rolling code becomes N
 *   board ADDRESS key KEY          the board's key becomes KEY
 *   advertise ADDRESS RSSI [TIMES] the board advertises TIMES times (1) at RSSI dBm
 *   shake / tap                    the phone is shaken (accelerometer x) or tapped (z)
 * While it waits, the host runs Android's main looper, starts the services the app asks for and
 * prints each event sent to JavaScript, each callback answer, each frame the server gets, each
 * notification, toast, permission request and activity the app starts, and each analytics event.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Toast;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.fenririx.backgroundMode.PushMessagingService;
import com.fenririx.portaphone.AppHarness;
import com.fenririx.portaphone.MainActivity;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.CompanyServer;
import standin.RelayBoard;
import standin.SocketIoServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
  private Application app;
  private Activity activity;
  private ActivityController<MainActivity> controller;
  private CompanyServer server;
  private SocketIoServer socketIo;
  private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
  private final Map<Object, Boolean> seen = new IdentityHashMap<>();
  private final Map<String, RelayBoard> boards = new HashMap<>();
  private int toasts;
  private long clock;
  private String audioState = "";
  private int analytics;
  private int serviceStarts;

  static synchronized void print(String who, String what) {
    System.out.println(String.format("%-8s %s", who, what));
  }

  @Test
  public void start() throws Exception {
    app = RuntimeEnvironment.getApplication();
    server = new CompanyServer(line -> print("server", line));
    socketIo = new SocketIoServer(line -> print("ws", line));
    AppPreferences preferences = new AppPreferences(app);
    preferences.put("zmq_host_activation", server.activationHost());
    preferences.put("zmq_host_ciphered", server.cipheredHost());
    preferences.put("zmq_host_pull_ciphered", server.pullHost());
    preferences.put("ws_host", socketIo.host());
    preferences.put("api_host", "https://127.0.0.1:" + closedPort() + "/oauth2");
    List<String> lines = new ArrayList<>();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("start.script")))) {
      line = line.trim().replace("$SERVER_KEY", server.publicKey()).replace("$NO_HOST", "tcp://127.0.0.1:" + closedPort());
      if (line.isEmpty() || line.startsWith("#")) continue;
      if (line.startsWith("setting ") && lines.isEmpty()) {
        String[] setting = line.split("\\s+", 3);
        preferences.put(setting[1], setting[2]);
        print("setting", setting[1] + " = " + setting[2]);
      } else {
        lines.add(line);
      }
    }
    // Zones go to JavaScript every second; each is printed when it changes.
    Map<String, String> zones = new HashMap<>();
    ReactContext.javaScript = (name, data) -> {
      String text = data.toString();
      if (!name.equals("updateZone") || !text.equals(zones.put(text.split(",")[0], text))) print("js", "event " + name + " " + text);
    };
    // The device is on Wi-Fi, with Bluetooth on and an accelerometer.
    AppHarness.phone(app);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    NativeModule module = null;
    for (NativeModule each : ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getNativeModules()) {
      print("js", "module " + each.getName() + " constants " + ((ReactContextBaseJavaModule) each).getConstants());
      each.initialize();
      if (each.getName().equals("ReactNativeNBackgroundMode")) module = each;
    }

    for (String line : lines) {
      print("step", line);
      String[] step = line.split("\\s+", 2);
      String rest = step.length > 1 ? step[1] : "";
      switch (step[0]) {
        case "call": {
          String[] call = rest.split("\\s+", 2);
          call(module, call[0], new JSONArray(call.length > 1 ? call[1] : "[]"));
          break;
        }
        case "server":
          if (rest.equals("disconnect")) {
            socketIo.disconnect();
          } else if (socketIo.connected()) {
            socketIo.send(rest);
          } else {
            server.send(server.lastIdentity(), rest);
          }
          break;
        case "push": {
          Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setClassName(app, PushMessagingService.class.getName());
          JSONObject data = new JSONObject(rest);
          for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            push.putExtra(key, data.getString(key));
          }
          startService(push);
          break;
        }
        case "pushmanager":
          server.pushAnswer = rest;
          socketIo.pushAnswer = rest;
          break;
        case "grant":
          shadowOf(app).grantPermissions(rest);
          break;
        case "deny":
          shadowOf(app).denyPermissions(rest);
          break;
        case "clock": {
          clock += Long.parseLong(rest);
          shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(rest)));
          ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
          for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() <= System.currentTimeMillis() + clock) {
              print("android", "alarm fires, set for " + alarm.getTriggerAtMs());
              alarms.fireAlarm(alarm);
            }
          }
          break;
        }
        case "permission": {
          ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
          int[] results = new int[asked.requestedPermissions.length];
          if (rest.equals("grant")) {
            shadowOf(app).grantPermissions(asked.requestedPermissions);
          } else {
            java.util.Arrays.fill(results, android.content.pm.PackageManager.PERMISSION_DENIED);
          }
          activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
          break;
        }
        case "rotate": {
          android.content.res.Configuration turned = new android.content.res.Configuration(activity.getResources().getConfiguration());
          turned.orientation = turned.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
              ? android.content.res.Configuration.ORIENTATION_PORTRAIT : android.content.res.Configuration.ORIENTATION_LANDSCAPE;
          controller.configurationChange(turned);
          break;
        }
        case "result": {
          String[] result = rest.split("\\s+");
          ((MainActivity) activity).onActivityResult(Integer.parseInt(result[0]), Integer.parseInt(result[1]), null);
          break;
        }
        case "location":
          shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(rest.equals("on"));
          if (rest.equals("off")) com.fenririx.backgroundMode.mainlibre.BadgeBLEService.Companion.showEnableLocationSetting(activity);
          break;
        case "board": {
          String[] board = rest.split("\\s+");
          RelayBoard relay = boards.get(board[0]);
          if (board[1].equals("answer")) {
            relay.nextAnswer = board[2];
          } else if (board[1].equals("counter")) {
            relay.counter = Integer.parseInt(board[2]);
          } else if (board[1].equals("key")) {
            relay.key = board[2];
          } else {
            boards.put(board[0], new RelayBoard(board[0], board[1], board[2], report -> print("board", report)));
          }
          break;
        }
        case "advertise": {
          String[] advert = rest.split("\\s+");
          for (int i = 0; i < (advert.length > 2 ? Integer.parseInt(advert[2]) : 1); i++) {
            boards.get(advert[0]).advertise(Integer.parseInt(advert[1]));
            run(20);
          }
          break;
        }
        case "shake":
        case "tap": {
          AppHarness.accelerometer(app, step[0].equals("shake") ? new float[] {35, 0, 9.8f} : new float[] {0, 0, 35});
          break;
        }
        case "broadcast":
          app.sendBroadcast(new Intent(rest));
          break;
        case "wait":
          run(Long.parseLong(rest));
          break;
        default:
          throw new IllegalArgumentException("unknown step " + step[0]);
      }
      run(20);
    }
    server.close();
    socketIo.close();
  }

  private static int closedPort() throws java.io.IOException {
    try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  private void call(NativeModule module, String name, JSONArray arguments) throws Exception {
    for (Method method : module.getClass().getMethods()) {
      if (!method.getName().equals(name) || method.getAnnotation(ReactMethod.class) == null) continue;
      Class<?>[] types = method.getParameterTypes();
      Object[] values = new Object[types.length];
      int next = 0;
      for (int i = 0; i < types.length; i++) {
        if (types[i] == Callback.class) {
          values[i] = (Callback) args -> print("js", "callback " + name + " " + java.util.Arrays.deepToString(args));
        } else {
          values[i] = convert(types[i], arguments.get(next++));
        }
      }
      method.setAccessible(true);
      method.invoke(module, values);
      return;
    }
    throw new IllegalArgumentException("no module method " + name);
  }

  private static Object convert(Class<?> type, Object json) {
    if (type == ReadableMap.class) return Arguments.makeNativeMap(toMap((JSONObject) json));
    if (type == ReadableArray.class) return Arguments.makeNativeArray(toList((JSONArray) json));
    if (type == int.class || type == Integer.class) return ((Number) json).intValue();
    return json;
  }

  private static Map<String, Object> toMap(JSONObject object) {
    Map<String, Object> map = new HashMap<>();
    for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
      String key = keys.next();
      map.put(key, plain(object.opt(key)));
    }
    return map;
  }

  private static List<Object> toList(JSONArray array) {
    List<Object> list = new ArrayList<>();
    for (int i = 0; i < array.length(); i++) list.add(plain(array.opt(i)));
    return list;
  }

  private static Object plain(Object json) {
    if (json instanceof JSONObject) return toMap((JSONObject) json);
    if (json instanceof JSONArray) return toList((JSONArray) json);
    return json == JSONObject.NULL ? null : json;
  }

  /** Runs Android's main looper for about ms milliseconds, doing the host's part as it goes. */
  private void run(long ms) throws Exception {
    long end = System.currentTimeMillis() + ms;
    do {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      host();
      Thread.sleep(10);
    } while (System.currentTimeMillis() < end);
  }

  private void host() {
    ShadowApplication application = shadowOf(app);
    ShadowActivity shadowActivity = shadowOf(activity);
    Intent intent;
    while ((intent = application.getNextStartedService()) != null) startService(intent);
    while ((intent = application.getNextStoppedService()) != null) stopService(intent);
    while ((intent = application.getNextStartedActivity()) != null) print("android", "activity started " + intent);
    while ((intent = shadowActivity.getNextStartedActivity()) != null) print("android", "activity started " + intent);
    ShadowActivity.IntentForResult forResult;
    while ((forResult = shadowActivity.getNextStartedActivityForResult()) != null) {
      print("android", "activity started for result " + forResult.requestCode + " " + forResult.intent);
    }
    ShadowActivity.PermissionsRequest request = shadowActivity.getLastRequestedPermission();
    if (request != null && seen.put(request, true) == null) {
      print("android", "permissions requested " + java.util.Arrays.toString(request.requestedPermissions) + " code " + request.requestCode);
    }
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    for (Notification notification : shadowOf(manager).getAllNotifications()) {
      if (seen.put(notification, true) == null) {
        print("android", "notification on " + notification.getChannelId() + ": " + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
      }
    }
    android.media.AudioManager audio = (android.media.AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    String state = "mode " + new String[] {"normal", "ringtone", "in call", "in communication"}[Math.max(0, Math.min(3, audio.getMode()))] + ", speaker " + audio.isSpeakerphoneOn() + ", bluetooth sco " + audio.isBluetoothScoOn()
        + ", shown when locked " + shadowOf(activity).getShowWhenLocked();
    if (!state.equals(audioState)) print("android", "audio " + (audioState = state));
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAnalytics");
    for (; analytics < logs.size(); analytics++) print("analytics", logs.get(analytics).msg);
    if (ShadowToast.shownToastCount() > toasts) {
      toasts = ShadowToast.shownToastCount();
      print("android", "toast " + ShadowToast.getTextOfLatestToast());
    }
  }

  private void startService(Intent intent) {
    print("android", "service started " + intent.getComponent().getShortClassName() + (intent.getAction() == null ? "" : " action " + intent.getAction()));
    try {
      Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
      ServiceController<? extends Service> controller = services.get(type);
      if (controller == null) {
        controller = Robolectric.buildService(type, intent).create();
        services.put(type, controller);
      }
      controller.withIntent(intent).startCommand(0, ++serviceStarts);
      if (shadowOf(controller.get()).isStoppedBySelf()) {
        print("android", "service stopped itself " + type.getSimpleName());
        services.remove(type).destroy();
      }
      runningServices();
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  private void stopService(Intent intent) {
    print("android", "service stopped " + intent.getComponent().getShortClassName());
    for (Iterator<Class<?>> types = services.keySet().iterator(); types.hasNext(); ) {
      Class<?> type = types.next();
      if (type.getName().equals(intent.getComponent().getClassName())) {
        services.get(type).destroy();
        types.remove();
      }
    }
    runningServices();
  }

  /** What ActivityManager reports as running: the services the host has started and not ended. */
  private void runningServices() {
    List<android.app.ActivityManager.RunningServiceInfo> running = new ArrayList<>();
    for (Class<?> type : services.keySet()) {
      android.app.ActivityManager.RunningServiceInfo info = new android.app.ActivityManager.RunningServiceInfo();
      info.service = new android.content.ComponentName(app, type);
      running.add(info);
    }
    shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
  }
}
