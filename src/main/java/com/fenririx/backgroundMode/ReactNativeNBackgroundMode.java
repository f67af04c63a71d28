/*
 * Bridges a React Native app to a background ZMQ messaging layer, Bluetooth badge service, call
 * audio and notifications on Android. The constructor registers a connectivity receiver, sets up
 * audio and the notification channel, and starts the ZMQ thread through enableMode. It then loads
 * persisted calls, openings, week types, alarms and relays into the shared static
 * ZMQInstance.initProps, which getConstants hands to JS at start-up. Inbound ZMQ traffic reaches
 * onEventListenerInstance, which parses it, updates AppPreferences keys such as "relays" and
 * "currentToken", and emits device events through fireEvent. JS pushes settings back through
 * configure and reconnectDemands, which copy them into ZMQInstance statics and preferences and
 * bump ZMQInstance.reconnectDemands under the ZMQInstance class lock.
 */
package com.fenririx.backgroundMode;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.location.LocationManagerCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.fenririx.backgroundMode.mainlibre.AccessModeML;
import com.fenririx.backgroundMode.mainlibre.AccessTypeML;
import com.fenririx.backgroundMode.mainlibre.AlarmeType;
import com.fenririx.backgroundMode.mainlibre.BadgeBLEService;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.grandcentrix.tray.AppPreferences;
import net.grandcentrix.tray.core.AbstractTrayPreference;
import net.grandcentrix.tray.core.Preferences;
import net.grandcentrix.tray.core.TrayItem;
import net.grandcentrix.tray.provider.ContentProviderStorage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exposed to JS under the same name getName returns; canOverrideExistingModule lets this module
 * replace another one registered with that name.
 */
@ReactModule(name = "ReactNativeNBackgroundMode")
class ReactNativeNBackgroundMode extends ReactContextBaseJavaModule {
  // app in background or not
  private boolean inBackground = false;
  /**
   * Gate checked by enableMode, with the state of zmqThread, before it creates and starts a ZMQ
   * thread; it starts true and this class never assigns it.
   */
  private boolean isDisabled = true;
  /**
   * Becomes true on the first MONITOR "connected" event, after which connect events emit
   * "zmqConnected" instead of "zmqReady"; getConstants also reports it to JS as zmqConnected.
   */
  private boolean zmqReady = false;

  final String TAG = "ReactNativeNBackgroundMode";
  /**
   * Created in enableMode and started there, either at once or from the reachability probe thread
   * once the transport choice is made.
   */
  public static Thread zmqThread;

  public static final Charset ZMQ_CHARSET = Charset.forName("UTF-8");

  private static final String NOTIFICATION_CHANNEL_NAME = "Call Channel";
  private static final String NOTIFICATION_CHANNEL_DESCRIPTION = "Call Channel";
  /**
   * Used both when creating the channel in checkOrCreateChannel and when building the
   * backToForeground notification; on Android 8 and later both must use this id, or the
   * notification has no channel to post to.
   */
  private static final String NOTIFICATION_CHANNEL_ID = "portaphone-call-channel-id";

  /**
   * One receiver object per module instance, so an old instance's _destroy leaves a newer one's
   * registration in place; the constructor registers it for connectivity changes and _destroy
   * unregisters it.
   */
  public BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo network_wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      NetworkInfo network_mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

      // Wi-Fi state is read first and mobile state is OR-ed in inside a try, so a device that
      // returns no mobile NetworkInfo still reports its Wi-Fi state alone.
      Boolean status = network_wifi.isConnected();

      try {
        status |= network_mobile.isConnected();
      } catch (Exception e) {
      }

      // Example: Wi-Fi off, mobile connected and ZMQInstance.socketAvailable true gives status
      // true, so the counter goes from n to n+1 and a reconnect is requested; with no network,
      // nothing changes.
      if (status && ZMQInstance.socketAvailable) {
        try {
          // Locks the same ZMQInstance.class monitor that every writer of reconnectDemands and
          // messagesTosend in this class uses, so the increment is not lost to a concurrent
          // writer.
          synchronized (ZMQInstance.class) {
            ZMQInstance.reconnectDemands++;
          }
        } catch (Exception e) {
        }
      }
    }
  };

  /**
   * Static so the channel is created at most once per process, even if the module is built again.
   */
  private static boolean channelCreated = false;

  /**
   * Order matters: the channel exists before anything can notify, enableMode sets the listener and
   * localStorage before the restore steps, and relays_callback stores initProps "relays", which
   * getConstants later reads as a WritableMap.
   */
  ReactNativeNBackgroundMode(ReactApplicationContext reactContext) {
    super(reactContext);

    ReactApplicationContext context = this.getReactApplicationContext();

    // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED; older releases only have
    // the two-argument form.
    IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(networkChangeReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      context.registerReceiver(networkChangeReceiver, intentFilter);
    }

    // Paired with BMAudioManager.uninitializeBT in _destroy.
    BMAudioManager.initializeBT(context);

    // Kept in the alarmManager field declared further down.
    this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    this.checkOrCreateChannel();

    // Starts the ZMQ side before the persisted data is loaded into initProps.
    this.enableMode();

    this.restore_calls();
    this.restore_maopenings();
    this.restore_weektypes();
    this.restore_alarms();
    // true stores the relays only; the listener's onRelays is not fired, so the constructor emits
    // no "relays" event.
    this.relays_callback(true);
  }

  /**
   * Reads the asset data.json as UTF-8 text, returning null when the asset cannot be opened or
   * read.
   */
  private String getJSonFromAssets() {
    String json = null;
    try {
      ReactApplicationContext context = this.getReactApplicationContext();
      InputStream is = context.getAssets().open("data.json");
      int size = is.available();
      byte[] buffer = new byte[size];
      is.read(buffer);
      is.close();
      json = new String(buffer, "UTF-8");
    } catch (IOException e) {
      return null;
    }
    return json;
  }

  @Override
  protected void finalize() throws Throwable {
    // Releases the static receiver and Bluetooth audio hook when the garbage collector finalizes
    // this module.
    this._destroy();
    super.finalize();
  }

  /**
   * Undoes the constructor's registrations; a second call would unregister a receiver that is no
   * longer registered.
   */
  void _destroy() {
    ReactApplicationContext context = getReactApplicationContext();
    context.unregisterReceiver(networkChangeReceiver);
    BMAudioManager.uninitializeBT();
  }

  @Override
  public String getName() {
    return "ReactNativeNBackgroundMode";
  }

  @Override
  public boolean canOverrideExistingModule() {
    return true;
  }

  @Override
  public void initialize() {
    // Flushes messages that fireEvent queued in ZMQInstance.earlyMessages when emitting to JS
    // threw; each failure here is swallowed, and the clear below drops any message that failed
    // again. The list's lock keeps the ZMQ thread from adding while it is read and cleared.
    synchronized (ZMQInstance.earlyMessages) {
      for (String message : ZMQInstance.earlyMessages) {
        try {
          getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("message", message);
        } catch (Exception e) {
        }
      }
      ZMQInstance.earlyMessages.clear();
    }
  }

  /**
   * Builds the start-up props for JS from preferences and device state, logs them to analytics
   * off-thread, and pushes the stored relays through the listener before returning.
   */
  @Override
  public Map<String, Object> getConstants() {
    final Map<String, Object> constants = new HashMap<>();

    ReactApplicationContext reactContext = getReactApplicationContext();

    LocationManager locationManager = (LocationManager) reactContext.getSystemService(Context.LOCATION_SERVICE);

    // Runs before BadgeBLEService.locationPermission is read for the geoLocalisationState entry
    // below.
    BadgeBLEService.Companion.locationPermission(reactContext);

    AbstractTrayPreference<ContentProviderStorage> pref = new AppPreferences(reactContext);
    String identity = pref.getString("identity", "");
    // A stored preference wins, else the ZMQInstance._defaults_ entry; note the default keys do
    // not always match the preference keys, e.g. enableMainLibreFunctionApp versus
    // enable_main_libre_function_app.
    boolean without_sip = pref.getBoolean("without_sip", (Boolean) ZMQInstance._defaults_.get("without_sip"));
    boolean enableMainLibreFunctionApp = pref.getBoolean("enableMainLibreFunctionApp", (Boolean) ZMQInstance._defaults_.get("enable_main_libre_function_app"));
    boolean back_to_foreground = pref.getBoolean("back_to_foreground", (Boolean) ZMQInstance._defaults_.get("back_to_foreground"));
    int melody = pref.getInt("melody", (Integer) ZMQInstance._defaults_.get("melody"));
    String language = pref.getString("currentLanguage", ZMQInstance._defaults_.get("currentLanguage").toString());

    // initProps is a shared static map: these puts overwrite earlier values, and that same map
    // object is returned to JS under "initProps".
    ZMQInstance.initProps.put("without_sip", without_sip);
    ZMQInstance.initProps.put("enableMainLibreFunctionApp", enableMainLibreFunctionApp);
    ZMQInstance.initProps.put("back_to_foreground", back_to_foreground);
    ZMQInstance.initProps.put("identity", identity);
    ZMQInstance.initProps.put("melody", melody);
    ZMQInstance.initProps.put("language", language);
    ZMQInstance.initProps.put("bluetoothState", BadgeBLEService.Companion.stateBluetooth());
    ZMQInstance.initProps.put("zmqConnected", zmqReady);
    // True only when the permission flag is set and system location is switched on.
    ZMQInstance.initProps.put("geoLocalisationState", BadgeBLEService.locationPermission && LocationManagerCompat.isLocationEnabled(locationManager));

    constants.put("initProps", ZMQInstance.initProps);

    // Copies only String, Double, Integer and Float entries into the Bundle, so booleans and the
    // map entries (relays, calls, localStorage and the like) are left out of the analytics event;
    // e.g. identity and melody are sent, zmqConnected is not.
    new Thread(new Runnable() {
      @Override
      public void run() {
        Bundle bundle = new Bundle();
        try {
          for (Map.Entry<String, Object> entry: ZMQInstance.initProps.entrySet()) {
            if (entry.getValue() instanceof String) {
              bundle.putString(entry.getKey(), (String) entry.getValue());
            } else if (entry.getValue() instanceof Double) {
              bundle.putDouble(entry.getKey(), (double) entry.getValue());
            } else if (entry.getValue() instanceof Integer) {
              bundle.putInt(entry.getKey(), (int) entry.getValue());
            } else if (entry.getValue() instanceof Float) {
              bundle.putFloat(entry.getKey(), (float) entry.getValue());
            }
          }
          bundle.putLong("timestamp", System.currentTimeMillis());
          bundle.putString("workspace", "native");
          Analytics.setEvent("rn_init_props", bundle);
        } catch (Exception e) {}
      }
    }).start();


    // Reads the relays wrapper that relays_callback stored and sends it through
    // ZMQInstance.mListener, which enableMode sets, so JS gets a "relays" event and the BLE device
    // access list is reset.
    String stringRBoards = ((WritableMap) ZMQInstance.initProps.get("relays")).getString("relays");
    ZMQInstance.mListener.onRelays(stringRBoards);

    return constants;
  }

  /**
   * Stops BadgeBLEService only when the main-libre feature flag is on, then kills this process, so
   * nothing after it runs.
   */
  @ReactMethod
  public void exitApp() {
    if (ZMQInstance.enableMainLibreFunctionApp) {
      ContextWrapper context = this.getReactApplicationContext();
      Intent intent = new Intent(context, BadgeBLEService.class);
      context.stopService(intent);
    }

    android.os.Process.killProcess(android.os.Process.myPid());
  }

  @ReactMethod
  public void open_ble_with_button(final ReadableMap reactMap, final Callback callback) {
    // Returns without calling the callback when identity or relay is missing; device_number and
    // device_type are read without a key check, and the callback is never invoked.
    if (!reactMap.hasKey("identity") || !reactMap.hasKey("relay")) return;

    String identity = reactMap.getString("identity");
    Integer device_number = reactMap.getInt("device_number");
    Integer device_type = reactMap.getInt("device_type");
    Integer relay = reactMap.getInt("relay");

    BadgeBLEService.Companion.rnOpenMainlibreWithButton(identity, device_number, device_type, relay);
  }

  /**
   * Resolves the launcher activity class of this package by name; returns null when Class.forName
   * cannot load it.
   */
  private Class getMainActivityClass(Context context) {
    String packageName = context.getPackageName();
    String className =
        context
            .getPackageManager()
            .getLaunchIntentForPackage(packageName)
            .getComponent()
            .getClassName();
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

  /**
   * Assigned by checkOrCreateChannel on every call, before any early return, and used by
   * backToForeground to post.
   */
  private NotificationManager notificationManager;

  /**
   * Also fetches the NotificationManager; below Android 8, or when the channel already exists in
   * this process, it returns after that assignment.
   */
  private void checkOrCreateChannel() {
    this.notificationManager =
        (NotificationManager)
            this.getReactApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

    if (this.notificationManager == null) return;

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

    if (channelCreated) return;

    Bundle settings = new Bundle();

    int importance = NotificationManager.IMPORTANCE_MAX;
    String importanceStr = settings.getString("importance");

    if (importanceStr != null) {
      switch (importanceStr.toLowerCase()) {
        case "max":
          importance = NotificationManager.IMPORTANCE_MAX;
          break;

        case "low":
          importance = NotificationManager.IMPORTANCE_LOW;
          break;

        case "min":
          importance = NotificationManager.IMPORTANCE_MIN;
          break;

        case "none":
          importance = NotificationManager.IMPORTANCE_NONE;
          break;

        case "default":
          importance = NotificationManager.IMPORTANCE_DEFAULT;
          break;

        case "unspecified":
          importance = NotificationManager.IMPORTANCE_UNSPECIFIED;
          break;

        case "high":
        default:
          importance = NotificationManager.IMPORTANCE_HIGH;
          break;
      }
    } else {
      importance = NotificationManager.IMPORTANCE_HIGH;
    }

    NotificationChannel channel = null;

    // Channel importance, lights and vibration apply when the channel is first created; on Android
    // 8 and later the system keeps the first settings for an existing id, so changing them here
    // does not alter installs that already have the channel.
    channel =
        new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, importance);

    channel.setDescription(NOTIFICATION_CHANNEL_DESCRIPTION);
    channel.enableLights(true);
    channel.enableVibration(true);

    this.notificationManager.createNotificationChannel(channel);

    // Set after the channel is created, so later calls such as the one in backToForeground return
    // early.
    channelCreated = true;
  }

  /**
   * Marks a token in preferences with value 1 unless it is already 2, then removes the key 30 s
   * later whatever its value; e.g. absent token reads default 1 and is stored as 1, a token stored
   * as 2 stays 2, and both are removed after 30000 ms. Each call starts its own removal timer.
   */
  @ReactMethod
  public void ackToken(final String token) {
    ReactApplicationContext context = this.getReactApplicationContext();

    final AppPreferences preferences = new AppPreferences(context);

    int value = preferences.getInt(token, 1);

    if (value != 2) preferences.put(token, 1);

    new Thread(new Runnable() {
      public void run() {
        try {
          Thread.sleep(30000);
        } catch (Exception e) {
        }

        preferences.remove(token);
      }
    }).start();
  }

  /**
   * Audio hooks called from JS around stream and call-screen changes; each passes the application
   * context to the matching BMAudioManager static method and returns nothing to JS.
   */
  @ReactMethod
  public void onAddStream() {
    ReactApplicationContext context = this.getReactApplicationContext();

    BMAudioManager.onAddStream(context);
  }

  @ReactMethod
  public void onRemoveStream() {
    ReactApplicationContext context = this.getReactApplicationContext();

    BMAudioManager.onRemoveStream(context);
  }

  @ReactMethod
  public void onCallScreen() {
    ReactApplicationContext context = this.getReactApplicationContext();
    BMAudioManager.onCallScreen(context);
  }

  @ReactMethod
  public void offCallScreen() {
    ReactApplicationContext context = this.getReactApplicationContext();
    BMAudioManager.offCallScreen(context);
  }

  /**
   * Needs both title and message, else it returns silently; it persists them, posts a full-screen
   * call-style notification that opens the launcher activity, and logs an analytics event.
   */
  @ReactMethod
  public void backToForeground(final ReadableMap reactMap) {
    if (!reactMap.hasKey("title") || !reactMap.hasKey("message")) return;

    ReactApplicationContext context = this.getReactApplicationContext();

    Preferences<TrayItem, ContentProviderStorage> preferences = new AppPreferences(context);

    String title = reactMap.getString("title");
    String message = reactMap.getString("message");

    preferences.put("board_call_title", title);
    preferences.put("board_call_message", message);

    Intent intent = new Intent(context, getMainActivityClass(context));
    // NEW_TASK is needed to start an activity from a non-activity context; SINGLE_TOP and
    // REORDER_TO_FRONT bring an existing instance forward instead of stacking a new one.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

    int resourceId;

    Resources resources = context.getResources();
    String packageName = context.getPackageName();

    // getIdentifier returns 0 when no mipmap named ic_notification exists, which selects the
    // platform fallback icon below.
    resourceId = resources.getIdentifier("ic_notification", "mipmap", packageName);

    // If icon is not found, use a default icon
    if (resourceId == 0) {
      resourceId = android.R.drawable.ic_dialog_info;
    }

    String channelId = ReactNativeNBackgroundMode.NOTIFICATION_CHANNEL_ID;

    // Request code 0 with the same Intent yields an equivalent PendingIntent on every call; an
    // explicit mutability flag is required for apps targeting Android 12 and later.
    PendingIntent pendingIntent =
        PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE);

    // The full-screen intent with high priority lets the activity be shown when the screen is
    // locked, and setAutoCancel(false) keeps the notification after it is tapped.
    NotificationCompat.Builder builder =
        new NotificationCompat.Builder(context, channelId)
            .setSmallIcon(resourceId)
            .setContentTitle(title)
            .setContentText(message)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(false)
            .setContentIntent(pendingIntent)
            .setFullScreenIntent(pendingIntent, true);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      builder.setCategory(NotificationCompat.CATEGORY_CALL);
      builder.setLargeIcon(
          BitmapFactory.decodeResource(
              resources, resources.getIdentifier("ic_launcher", "mipmap", packageName)));
    }

    // Ensures notificationManager is assigned and the channel exists before notify uses them.
    this.checkOrCreateChannel();

    Notification notification = builder.build();

    // Fixed id 0, so each call replaces the previous notification instead of adding another.
    this.notificationManager.notify(0, notification);

    Bundle bundle = new Bundle();

    bundle.putLong("timestamp", System.currentTimeMillis());
    bundle.putString("type", "rn");
    bundle.putString("workspace", "native");
    Analytics.setEvent("back_to_foreground", bundle);
  }

  /**
   * Re-runs the constructor's start-up sequence on a ReactTask; the value run returns is the
   * relays JSON string from relays_callback(true).
   */
  @ReactMethod
  public void enable(final Callback callback) {
    new ReactTask(callback) {
      @Override
      Object run() throws Exception {
        ReactNativeNBackgroundMode.this.enableMode();
        ReactNativeNBackgroundMode.this.restore_calls();
        ReactNativeNBackgroundMode.this.restore_maopenings();
        ReactNativeNBackgroundMode.this.restore_weektypes();
        ReactNativeNBackgroundMode.this.restore_alarms();
        return ReactNativeNBackgroundMode.this.relays_callback(true);
      }
    }.start();
  }

  /**
   * Loads ZMQ defaults and local storage, installs this module's listener and, while isDisabled is
   * set and no ZMQ thread is pending or running, starts one, after a one-time transport probe if
   * needed.
   */
  public void enableMode() {
    ContextWrapper context = this.getReactApplicationContext();

    AppPreferences preferences = new AppPreferences(context);

    // Host strings come from string resources and are passed with the preferences; the probe below
    // reads ZMQInstance.ZMQHostActivation after this call.
    ZMQInstance.setDefaults(
        context.getString(R.string.zmq_host_activation),
        context.getString(R.string.zmq_host_ciphered),
        context.getString(R.string.zmq_host_pull_ciphered),
        context.getString(R.string.sip_domain),
        context.getString(R.string.ws_host),
        context.getString(R.string.api_host),
        preferences
      );

    // The restored map is exposed to JS as initProps "localStorage".
    WritableMap map = ZMQInstance.restoreLocalStorage();

    // mListener is static, so a later module instance replaces this one as the receiver of ZMQ
    // events.
    ZMQInstance.mListener = this.onEventListenerInstance;

    try {
      ZMQInstance.initProps.put("localStorage", map);
    } catch (Exception e) {}

    if (this.isDisabled && (zmqThread == null || zmqThread.getState() == Thread.State.TERMINATED)) {
      zmqThread = new Thread(new ZMQLauncher());
      // When the transport check has already been done, the thread starts at once; otherwise a
      // probe thread decides between plain ZMQ and ZMQ over WebSocket first.
      if (ZMQInstance.ZMQOverWSCheck) {
        zmqThread.start();
      } else {
        new Thread(new Runnable() {
          @Override
          public void run() {
            Boolean status = false;

            Socket socket = new Socket();

            try {
              String[] array = ZMQInstance.ZMQHostActivation.split("//");

              if (array.length == 2) {
                array = array[1].split(":");

                if (array.length == 2) {
                  socket.connect(new InetSocketAddress(array[0], Integer.valueOf(array[1])), 10000);
                  status = true;
                  socket.close();
                }
              }
            } catch (Exception e) {}

            ReactApplicationContext context = ReactNativeNBackgroundMode.this.getReactApplicationContext();
            Preferences<TrayItem, ContentProviderStorage> preferences = new AppPreferences(context);

            // Marks the check as done in both the static field and preferences.
            ZMQInstance.ZMQOverWSCheck = true;
            preferences.put("zmq_over_ws_check", true);

            // An unreachable or unparsable host selects the WebSocket transport; a successful
            // connect keeps plain ZMQ.
            if (!status) {
              ZMQInstance.ZMQOverWS = true;
              preferences.put("zmq_over_ws", true);
            } else {
              ZMQInstance.ZMQOverWS = false;
              preferences.put("zmq_over_ws", false);
            }

            // Started only after ZMQOverWS has its final value for this run.
            ReactNativeNBackgroundMode.zmqThread.start();

            Bundle bundle = new Bundle();

            bundle.putLong("timestamp", System.currentTimeMillis());
            bundle.putString("workspace", "native");
            // Records which transport the probe chose: "zmq" when the connect worked, "ws"
            // otherwise.
            bundle.putString("type", status ? "zmq" : "ws");
            Analytics.setEvent("init_socket_type", bundle);
          }
        }).start();
      }
    };
  }

  /**
   * Receives events from ZMQInstance; UI work is posted to the main thread, and every emit to JS
   * is wrapped so a failure drops the event.
   */
  public ZMQInstance.onEventListener onEventListenerInstance = new ZMQInstance.onEventListener() {
    @Override
    public void onMonitorEvent(String status) {
      // fireEvent maps "connected" and "disconnected" and ignores any other status.
      fireEvent(Event.MONITOR, status);
    }

    @Override
    public void onLoopReconnect() {
      // Timestamps the last loop activity under "onLoopReconnect"; onMessage calls it too, so
      // every inbound message refreshes it.
      ReactApplicationContext context = getReactApplicationContext();
      AppPreferences preferences = new AppPreferences(context);
      preferences.put("onLoopReconnect", System.currentTimeMillis());
    }

    // Emits "updateZone" with identity and zone; emit failures are swallowed.
    @Override
    public void onEditUpdateZone(String identity, String zone) {
      ReactContext reactApplicationContext = getReactApplicationContext();

      WritableMap params = Arguments.createMap();
      params.putString("identity", identity);
      params.putString("zone", zone);

      try {
        reactApplicationContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit("updateZone", params);
      } catch (Exception error) {
      }
    }

    // Emits "editOpenState" with the outcome of an opening attempt; emit failures are swallowed.
    @Override
    public void onEditOpenState(String identity, int relay, int device_number, int device_type, String ble_frame, boolean status, int reason) {
      ReactContext reactApplicationContext = getReactApplicationContext();

      WritableMap params = Arguments.createMap();
      params.putString("identity", identity);
      params.putInt("relay", relay);
      params.putInt("device_number", device_number);
      params.putInt("device_type", device_type);
      params.putString("ble_frame", ble_frame);
      params.putBoolean("status", status);
      params.putInt("reason", reason);

      try {
        reactApplicationContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit("editOpenState", params);
      } catch (Exception error) {
      }
    }

    // Stores the raw adapter state, but JS gets it ANDed with the BLE permission; e.g. adapter on
    // without permission emits false.
    @Override
    public void onBluetoothState(boolean status) {
      ReactContext reactApplicationContext = getReactApplicationContext();

      BadgeBLEService.bleIsSwitchedOn = status;

      WritableMap params = Arguments.createMap();
      params.putBoolean("bluetoothState", status && BadgeBLEService.Companion.isBLEPermissionGranted());

      try {
        reactApplicationContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit("bluetoothState", params);
      } catch (Exception error) {
      }
    }

    // Mirror of onBluetoothState: the permission flag ANDed with the stored adapter state, on the
    // same "bluetoothState" event, so JS always sees the combined value.
    @Override
    public void onBluetoothPermission(boolean status) {
      ReactContext reactApplicationContext = getReactApplicationContext();

      WritableMap params = Arguments.createMap();
      params.putBoolean("bluetoothState", status && BadgeBLEService.bleIsSwitchedOn);

      try {
        reactApplicationContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit("bluetoothState", params);
      } catch (Exception error) {
      }
    }

    // Refreshes the permission flag, emits the state, and when location turns on with the
    // main-libre feature enabled, asks BadgeBLEService to start or stop with the current activity.
    @Override
    public void onGeoLocalisationState(boolean status) {
      ReactContext reactApplicationContext = getReactApplicationContext();

      BadgeBLEService.Companion.locationPermission(reactApplicationContext);

      WritableMap params = Arguments.createMap();
      params.putBoolean("geoLocalisationState", status);

      try {
        reactApplicationContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit("geoLocalisationState", params);
      } catch (Exception error) {
      }

      if (status && ZMQInstance.enableMainLibreFunctionApp) {
        Activity activity = getCurrentActivity();
        BadgeBLEService.Companion.startStopService(activity);
      }
    }

    // Posts to the UI thread, with or without a current activity.
    @Override
    public void onRelays(final String relays_string) {
      try {
        UiThreadUtil.runOnUiThread(new Runnable() {
          public void run() {
            ReactContext appContext = getReactApplicationContext();
            // Sets the BLE service context and resets its device access list before JS receives
            // the new relays.
            BadgeBLEService.Companion.setContext(appContext);
            BadgeBLEService.Companion.reset_listDeviceAccess();

            WritableMap params = Arguments.createMap();
            params.putString("relays", relays_string);

            appContext
              .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
              .emit("relays", params);
          }
        });
      } catch (Exception e) {

      }
    }

    // Filters inbound ZMQ text: a few known events are parsed and handled here, and other text is
    // forwarded to JS as an escaped "message" event.
    @Override
    public void onMessage(String message) {
      final ReactContext appContext = getReactApplicationContext();
      final AppPreferences preferences = new AppPreferences(appContext);

      onLoopReconnect();

      // Cheap substring screen before JSON parsing. Text with none of these markers goes straight
      // to MESSAGE; text that matches but fails to parse goes to MESSAGE from the catch. Text that
      // parses but fits no branch below, e.g. a header event "other" whose body contains
      // "register", is not forwarded at all.
      if (
        message.contains("srv_sp_websocket") ||
        message.contains("brd_sp_hangup_call") ||
        message.contains("bc_sp_relays") ||
        message.contains("ps_sp_sdp_offer") ||
        message.contains("register")
      ) {
        try {
          JSONObject jsonObject = new JSONObject(message);

          // Register replies: a non-empty data.token becomes currentToken and the raw message is
          // forwarded; an empty token forwards nothing.
          if (jsonObject.has("action") && jsonObject.has("data")) {
            if (jsonObject.getString("action").equalsIgnoreCase("register")) {
              JSONObject data = jsonObject.getJSONObject("data");

              if (data.has("token")) {
                String token = data.getString("token");

                if (!token.equalsIgnoreCase("")) {
                  preferences.put("currentToken", token);
                  // Double and single quotes are backslash-escaped because fireEvent wraps MESSAGE
                  // text in double quotes; e.g. {"k":1} reaches JS as "{\"k\":1}".
                  fireEvent(Event.MESSAGE, message.replace("\"", "\\\"").replace("'", "\\'"));
                }
              }
            }
          } else if (jsonObject.has("header")) {
            JSONObject header = jsonObject.getJSONObject("header");

            // A header without an event is dropped without forwarding.
            if (!header.has("event")) return;

            // An SDP offer with a non-empty body.token stores it as currentToken and forwards the
            // message; a missing body or token forwards nothing.
            if (header.getString("event").equalsIgnoreCase("ps_sp_sdp_offer")) {
              if (jsonObject.has("body")) {
                JSONObject body = jsonObject.getJSONObject("body");
                if (body.has("token")) {
                  String token = body.getString("token");

                  if (!token.equalsIgnoreCase("")) {
                    preferences.put("currentToken", token);
                    fireEvent(Event.MESSAGE, message.replace("\"", "\\\"").replace("'", "\\'"));
                  }
                }
              }
            } else if (header.getString("event").equalsIgnoreCase("srv_sp_websocket")) {
              if (jsonObject.has("body")) {
                JSONObject body = jsonObject.getJSONObject("body");
                // getString throws when body.message is missing, which lands in the catch and
                // forwards the whole text as MESSAGE.
                String data = body.getString("message");

                // Message text starting with either fixed prefix also shows the localized hangup
                // toast on the UI thread.
                if (data.startsWith("Q0FOQ0VMIHN") || data.startsWith("QllFIHNpc")) {
                  UiThreadUtil.runOnUiThread(new Runnable() {
                    public void run() {
                      String hangup_string;
                      String currentLanguage = preferences.getString("currentLanguage", "");

                      // en, fr and nl pick their own string; any other value, including the empty
                      // default, uses board_hangup.
                      switch (currentLanguage) {
                        case "en":
                          hangup_string = appContext.getString(R.string.board_hangup_en);
                          break;
                        case "fr":
                          hangup_string = appContext.getString(R.string.board_hangup_fr);
                          break;
                        case "nl":
                          hangup_string = appContext.getString(R.string.board_hangup_nl);
                          break;
                        default:
                          hangup_string = appContext.getString(R.string.board_hangup);
                          break;
                      }

                      Toast.makeText(appContext, hangup_string, Toast.LENGTH_SHORT).show();
                    }
                  });
                }

                // Forwarded as a "websocket" event with the raw body text, without the quoting
                // MESSAGE gets.
                ReactNativeNBackgroundMode.this.fireEvent(Event.WEBSOCKET, data);

                // The current call token moves to hangupToken and currentToken is cleared; when
                // none was stored, a fixed literal is used.
                String currentToken = preferences.getString("currentToken", "52b5f7de-0e10-4e58-8bfc-da7e7c2137a6");

                preferences.put("hangupToken", currentToken);
                preferences.put("currentToken", "");

                // The foreground service is stopped twice over: a STOP_SERVICE intent to
                // MyFGService and a STOP_FOREGROUND_SERVICE broadcast.
                Intent stopIntent = new Intent(appContext, MyFGService.class);
                stopIntent.setAction("STOP_SERVICE");
                appContext.startService(stopIntent);
                appContext.sendBroadcast(new Intent("STOP_FOREGROUND_SERVICE"));
              }
            } else if (header.getString("event").equalsIgnoreCase("brd_sp_hangup_call")) {
              // Same toast, token hand-over and service stop as the websocket branch, but always,
              // and the original message is also forwarded through stop_push_call.
              UiThreadUtil.runOnUiThread(new Runnable() {
                public void run() {
                  String hangup_string;
                  String currentLanguage = preferences.getString("currentLanguage", "");

                  switch (currentLanguage) {
                    case "en":
                      hangup_string = appContext.getString(R.string.board_hangup_en);
                      break;
                    case "fr":
                      hangup_string = appContext.getString(R.string.board_hangup_fr);
                      break;
                    case "nl":
                      hangup_string = appContext.getString(R.string.board_hangup_nl);
                      break;
                    default:
                      hangup_string = appContext.getString(R.string.board_hangup);
                      break;
                  }

                  Toast.makeText(appContext, hangup_string, Toast.LENGTH_SHORT).show();
                }
              });

              String currentToken = preferences.getString("currentToken", "52b5f7de-0e10-4e58-8bfc-da7e7c2137a6");

              preferences.put("hangupToken", currentToken);
              preferences.put("currentToken", "");

              Intent stopIntent = new Intent(appContext, MyFGService.class);
              stopIntent.setAction("STOP_SERVICE");
              appContext.startService(stopIntent);
              appContext.sendBroadcast(new Intent("STOP_FOREGROUND_SERVICE"));

              ReactNativeNBackgroundMode.this.stop_push_call(message);
            } else if (header.getString("event").equalsIgnoreCase("bc_sp_relays")) {
              // Two payload shapes: "boards" replaces the stored relays directly, while "sites"
              // first carries each board's relay_mainlibre_status over from the stored relays.
              if (jsonObject.has("body")) {
                JSONObject body = jsonObject.getJSONObject("body");
                if (body.has("boards")) {
                  preferences.put("relays", body.getString("boards"));
                  ReactNativeNBackgroundMode.this.relays_callback(false);
                } else if (body.has("sites")) {
                  // Stored relays are {container: {boards: [{identity, relay_mainlibre_status}]}};
                  // the loop builds an identity to statuses map from them.
                  String relays_string = preferences.getString("relays", "{}");

                  WritableMap relay_mainlibre_status_Array = new WritableNativeMap();

                  // Keep the mainlibre status of boards already known, derive it from relay_access_mobile_v2 for the others
                  try {
                    JSONObject relay_obj = new JSONObject(relays_string);
                    JSONArray container_keys = relay_obj.names();

                    if (container_keys != null) {
                      for (int i = 0; i < container_keys.length(); i++) {
                        JSONObject elem_obj = relay_obj.getJSONObject(container_keys.getString(i));
                        if (elem_obj.has("boards")) {
                          JSONArray elem_boards_obj = elem_obj.getJSONArray("boards");
                          for (int m = 0; m < elem_boards_obj.length(); m++) {
                            JSONObject board_obj = elem_boards_obj.getJSONObject(m);
                            if (board_obj.has("relay_mainlibre_status") && board_obj.has("identity")) {
                              WritableArray relay_mainlibre_status = new WritableNativeArray();
                              // getString coerces a stored array to its JSON text, so both array
                              // and string forms of relay_mainlibre_status parse here.
                              JSONArray relay_mainlibre_status_obj = new JSONArray(board_obj.getString("relay_mainlibre_status"));
                              for (int p = 0; p < relay_mainlibre_status_obj.length(); p++) {
                                // The cast throws on any non-boolean entry, which aborts the rest
                                // of the merge into the catch.
                                relay_mainlibre_status.pushBoolean((Boolean) relay_mainlibre_status_obj.get(p));
                              }
                              relay_mainlibre_status_Array.putArray(board_obj.getString("identity"), relay_mainlibre_status);
                            }
                          }
                        }
                      }
                    }

                    JSONObject obj = body.getJSONObject("sites");
                    JSONArray sites_keys = obj.names();

                    for (int i = 0; i < sites_keys.length(); i++) {
                      JSONObject elem_obj = obj.getJSONObject(sites_keys.getString(i));
                      if (elem_obj.has("boards")) {
                        JSONArray elem_boards_obj = elem_obj.getJSONArray("boards");
                        for (int m = 0; m < elem_boards_obj.length(); m++) {
                          JSONObject board_obj = elem_boards_obj.getJSONObject(m);

                          if (board_obj.has("identity")) {
                            String identity = board_obj.getString("identity");

                            // A board already known keeps its previous status array as is,
                            // whatever its relays now look like.
                            if (relay_mainlibre_status_Array.hasKey(identity)) {
                              ReadableArray relay_mainlibre_status_ReadableArray = relay_mainlibre_status_Array.getArray(identity);

                              JSONArray relay_mainlibre_status_JSONArray = new JSONArray();

                              for (int p = 0; p < relay_mainlibre_status_ReadableArray.size(); p++) {
                                relay_mainlibre_status_JSONArray.put(relay_mainlibre_status_ReadableArray.getBoolean(p));
                              }

                              board_obj.put("relay_mainlibre_status", relay_mainlibre_status_JSONArray);
                            } else {
                              WritableArray relay_mainlibre_status_Array_inner = new WritableNativeArray();
                              // A new board gets one flag per relay_access_mobile_v2 entry: true
                              // when mode is ML_PASSIF (2) and type is neither DISABLE (-1) nor
                              // LEGACY (0); e.g. [{mode:2,type:1},{mode:1,type:1},{mode:2,type:0}]
                              // gives [true,false,false].
                              JSONArray relay_access_mobile_v2_Object = new JSONArray(board_obj.getString("relay_access_mobile_v2"));

                              JSONArray relay_mainlibre_status_Object_inner = new JSONArray();

                              for (int n = 0; n < relay_access_mobile_v2_Object.length(); n++) {
                                JSONObject relay_mobile_v2 = relay_access_mobile_v2_Object.getJSONObject(n);
                                if (
                                  relay_mobile_v2.getInt("mode") == AccessModeML.MOBILE_ACCESS_ML_PASSIF.getKey() &&
                                  relay_mobile_v2.getInt("type") != AccessTypeML.MOBILE_ACCESS_DISABLE.getKey() &&
                                  relay_mobile_v2.getInt("type") != AccessTypeML.MOBILE_ACCESS_LEGACY.getKey()
                                ) {
                                  relay_mainlibre_status_Object_inner.put(true);
                                } else {
                                  relay_mainlibre_status_Object_inner.put(false);
                                }
                              }

                              board_obj.put("relay_mainlibre_status", relay_mainlibre_status_Object_inner);
                            }
                          }
                        }
                      }
                    }
                  } catch (Exception e) {}

                  // body.getString serializes the same sites object mutated above, so the merged
                  // statuses are what gets stored; if the merge threw part-way, the partly updated
                  // sites are stored.
                  preferences.put("relays", body.getString("sites"));
                  ReactNativeNBackgroundMode.this.relays_callback(false);
                }
              }
            }
          }
        } catch (Exception e) {
          // Any parse or lookup failure forwards the non-empty text as a plain MESSAGE.
          if (!message.equalsIgnoreCase(""))
            fireEvent(Event.MESSAGE, message.replace("\"", "\\\"").replace("'", "\\'"));
        }
      } else if (!message.equalsIgnoreCase(""))
        fireEvent(Event.MESSAGE, message.replace("\"", "\\\"").replace("'", "\\'"));
    }

    // Persists the account number only; ZMQInstance.api_account is not touched here.
    @Override
    public void onApiAccount(int api_account) {
      ReactApplicationContext context = getReactApplicationContext();
      AppPreferences preferences = new AppPreferences(context);
      preferences.put("api_account", api_account);
    }

    // Persists the three credential values to preferences only; the ZMQInstance token fields are
    // not updated here.
    @Override
    public void onClientCredentials(
      String access_token,
      long access_token_expires_in,
      String refresh_token
    ) {
      ReactApplicationContext context = getReactApplicationContext();
      Preferences<TrayItem, ContentProviderStorage> preferences = new AppPreferences(context);
      preferences.put("access_token", access_token);
      preferences.put("access_token_expires_in", access_token_expires_in);
      preferences.put("refresh_token", refresh_token);
    }
  };

  private enum Event {
    ACTIVATE,
    DEACTIVATE,
    FAILURE,
    MESSAGE,
    ZMQREADY,
    WEBSOCKET,
    MONITOR,
    LOCK,
    UNLOCK,
  }

  /**
   * Maps an Event to a JS event name and payload; only MESSAGE, WEBSOCKET and a MONITOR connect
   * reach the emitter.
   */
  private void fireEvent(Event event, String param) {
    String eventName, eventParam;

    switch (event) {
      case ACTIVATE:
        eventName = "activate";
        eventParam = param;
        break;

      case DEACTIVATE:
        eventName = "deactivate";
        eventParam = param;
        break;

      case LOCK:
        eventName = "lock";
        eventParam = param;
        break;

      case UNLOCK:
        eventName = "unlock";
        eventParam = param;
        break;

      case MESSAGE:
        eventName = "message";
        // MESSAGE payloads are wrapped in double quotes; callers escape inner quotes first.
        eventParam = "\"" + param + "\"";
        break;

      case MONITOR:
        // Only "connected" and "disconnected" map to names; any other monitor status returns at
        // once.
        if (param.equalsIgnoreCase("connected")) eventName = "connect";
        else if (param.equalsIgnoreCase("disconnected")) eventName = "disconnect";
        else return;

        eventParam = "";
        break;

      // FAILURE, ZMQREADY and any other value fall here with a quoted payload.
      default:
        eventName = "failure";
        eventParam = "\"" + param + "\"";
        break;
    }

    if (
      event == Event.ACTIVATE ||
      event == Event.DEACTIVATE ||
      event == Event.LOCK ||
      event == Event.UNLOCK
    ) {
    } else if (event == Event.MONITOR) {
      if (eventName.equalsIgnoreCase("connect")) {
        // The first connect emits "zmqReady" and latches zmqReady; later ones emit "zmqConnected";
        // e.g. connect, disconnect, connect gives zmqReady then zmqConnected.
        if (!zmqReady) {
          zmqReady = true;

          ReactContext reactApplicationContext = this.getReactApplicationContext();
          try {
            reactApplicationContext
              .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
              .emit("zmqReady", "");
          } catch (Exception error) {
          }
        } else {
          ReactContext reactApplicationContext = this.getReactApplicationContext();

          try {
            reactApplicationContext
              .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
              .emit("zmqConnected", "");
          } catch (Exception error) {
          }
        }
      }
    } else if (event == Event.MESSAGE) {
      try {
        getReactApplicationContext()
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit("message", eventParam);
      } catch (Exception error) {
        // A failed emit queues the payload in ZMQInstance.earlyMessages, and initialize replays it
        // later.
        synchronized (ZMQInstance.earlyMessages) {
          ZMQInstance.earlyMessages.add(eventParam);
        }
      }
    } else if (event == Event.WEBSOCKET) {
      // WEBSOCKET payloads are emitted unquoted, exactly as received.
      ReactContext reactApplicationContext = this.getReactApplicationContext();

      try {
        reactApplicationContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit("websocket", eventParam);
      } catch (Exception error) {
      }
    }
  }

  private void startService(Intent serviceIntent) {}

  @ReactMethod
  public void enableNotificationPermission(final Callback callback) {}

  @ReactMethod
  public void message(final ReadableMap map, final Callback callback) {
    new ReactTask(callback) {
      @Override
      Object run() throws Exception {
        String sType = map.getString("socket");
        String sTarget = map.getString("callee");
        String sMessage = map.getString("message");
        
        ReactNativeNBackgroundMode.this.messagesTosend(sType, sTarget, sMessage);
        return true;
      }
    }.start();
  }

  /**
   * onlyNew holds the settings to apply; forced also resets every setting that is absent from the
   * map.
   */
  @ReactMethod
  public void configure(final ReadableMap onlyNew, final boolean forced, final Callback callback) {
    new ReactTask(callback) {
      @Override
      Object run() throws Exception {
        ReactNativeNBackgroundMode.this.reconnectDemands(onlyNew, forced);
        return true;
      }
    }.start();
  }

  /**
   * Wraps the stored relays string ("{}" when none) into initProps "relays" and, when initProps is
   * false, also pushes it to JS through the listener; the string is returned even if that step
   * throws.
   */
  public String relays_callback(Boolean initProps) {
    ReactApplicationContext context = getReactApplicationContext();
    AppPreferences preferences = new AppPreferences(context);
    String stringRBoards = preferences.getString("relays", "{}");

    try {
      WritableMap params = Arguments.createMap();
      params.putString("relays", stringRBoards);

      ZMQInstance.initProps.put("relays", params);

      if (!initProps) {
        ZMQInstance.mListener.onRelays(stringRBoards);
      }
    } catch (Exception e) {}

    return stringRBoards;
  }

  /**
   * Forwards the hangup message to JS with the same escaping onMessage uses.
   */
  public void stop_push_call(String message) {
    fireEvent(Event.MESSAGE, message.replace("\"", "\\\"").replace("'", "\\'"));
  }

  private void closePushCallScreen() {}

  /**
   * Unlike onBluetoothState, emits the given state without combining it with the BLE permission.
   */
  public void rn_update_bleIsSwitchedOn(boolean state) {
    ReactContext reactApplicationContext = getReactApplicationContext();
    BadgeBLEService.bleIsSwitchedOn = state;
    WritableMap params = Arguments.createMap();
    params.putBoolean("bluetoothState", state);
    try {
      reactApplicationContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit("bluetoothState", params);
    } catch (Exception error) {}
  }

  public void rn_editOpenState(String identity, int relay, boolean status, int reason) {}

  /**
   * Applies each known setting to its ZMQInstance static and preference when present; settings
   * that change the transport or service set reconnect, and a single reconnect demand is posted at
   * the end.
   */
  private void reconnectDemands(ReadableMap onlyNew, boolean forced) {
    ReactApplicationContext context = getReactApplicationContext();
    AppPreferences preferences = new AppPreferences(context);
    Boolean reconnect = false;
    // currentIdentity starts from the stored identity and is updated by the identity key, so one
    // map can set identity and other fields together; e.g. stored "" with {identity:"x",
    // username:"u"} stores both, while {username:"u"} alone is ignored.
    String currentIdentity = preferences.getString("identity", "");

    if (onlyNew.hasKey("identity")) {
      String identity = onlyNew.getString("identity");

      // An empty identity is ignored rather than clearing the stored one.
      if (!identity.equalsIgnoreCase("")) {
        ZMQInstance.Identity = identity;
        preferences.put("identity", ZMQInstance.Identity);
        currentIdentity = identity;
      }
    } else if (forced) {
      // forced without an identity key always makes a fresh random identity, replacing any
      // existing one.
      ZMQInstance.Identity = UUID.randomUUID().toString();
      preferences.put("identity", ZMQInstance.Identity);
      currentIdentity = ZMQInstance.Identity;
    }

    // Account fields such as username, acode, aphone, amail and akey are applied only with a
    // non-empty identity and never request a reconnect.
    if (onlyNew.hasKey("username")) {
      String username = onlyNew.getString("username");

      if (!currentIdentity.equalsIgnoreCase("")) {
        ZMQInstance.Username = username;
        preferences.put("username", ZMQInstance.Username);
      }
    } else if (forced) {
      ZMQInstance.Username = "";
      preferences.put("username", ZMQInstance.Username);
    }

    if (onlyNew.hasKey("acode")) {
      String acode = onlyNew.getString("acode");

      if (!currentIdentity.equalsIgnoreCase("")) {
        ZMQInstance.Acode = acode;
        preferences.put("acode", ZMQInstance.Acode);
      }
    } else if (forced) {
      ZMQInstance.Acode = "";
      preferences.put("acode", ZMQInstance.Acode);
    }

    if (onlyNew.hasKey("aphone")) {
      String aphone = onlyNew.getString("aphone");

      if (!currentIdentity.equalsIgnoreCase("")) {
        ZMQInstance.Aphone = aphone;
        preferences.put("aphone", ZMQInstance.Aphone);
      }
    } else if (forced) {
      ZMQInstance.Aphone = "";
      preferences.put("aphone", ZMQInstance.Aphone);
    }

    if (onlyNew.hasKey("amail")) {
      String amail = onlyNew.getString("amail");

      if (!currentIdentity.equalsIgnoreCase("")) {
        ZMQInstance.Amail = amail;
        preferences.put("amail", ZMQInstance.Amail);
      }
    } else if (forced) {
      ZMQInstance.Amail = "";
      preferences.put("amail", ZMQInstance.Amail);
    }

    if (onlyNew.hasKey("akey")) {
      String akey = onlyNew.getString("akey");
      if (!currentIdentity.equalsIgnoreCase("")) {
        ZMQInstance.Akey = akey;
        preferences.put("akey", ZMQInstance.Akey);
      }
    } else if (forced) {
      ZMQInstance.Akey = "";
      preferences.put("akey", ZMQInstance.Akey);
    }

    if (onlyNew.hasKey("language")) {
      String language = onlyNew.getString("language");
      if (!currentIdentity.equalsIgnoreCase("")) {
        ZMQInstance.language = language;
        // Stored under "currentLanguage", the key onMessage reads to pick the hangup toast
        // language.
        preferences.put("currentLanguage", ZMQInstance.language);
      }
    } else if (forced) {
      ZMQInstance.language = ZMQInstance._defaults_.get(
        "currentLanguage"
      ).toString();
      preferences.put("currentLanguage", ZMQInstance.language);
    }

    if (onlyNew.hasKey("zmq_host_activation")) {
      String zmq_host_activation = onlyNew.getString("zmq_host_activation");

      if (!currentIdentity.equalsIgnoreCase("")) {
        // Host comparison ignores case, so a change in letter case alone does not request a
        // reconnect.
        if (
          !ZMQInstance.ZMQHostActivation.equalsIgnoreCase(zmq_host_activation)
        ) reconnect = true;

        ZMQInstance.ZMQHostActivation = zmq_host_activation;
        preferences.put(
          "zmq_host_activation",
          ZMQInstance.ZMQHostActivation
        );
      }
    } else if (forced) {
      // Forced resets in this method restore defaults but never set reconnect by themselves.
      ZMQInstance.ZMQHostActivation = ZMQInstance._defaults_.get(
        "zmq_host_activation"
      ).toString();
      preferences.put(
        "zmq_host_activation",
        ZMQInstance.ZMQHostActivation
      );
    }

    if (onlyNew.hasKey("zmq_host_ciphered")) {
      String zmq_host_ciphered = onlyNew.getString("zmq_host_ciphered");

      if (!currentIdentity.equalsIgnoreCase("")) {
        if (
          !ZMQInstance.ZMQHostCiphered.equalsIgnoreCase(zmq_host_ciphered)
        ) reconnect = true;

        ZMQInstance.ZMQHostCiphered = zmq_host_ciphered;
        preferences.put(
          "zmq_host_ciphered",
          ZMQInstance.ZMQHostCiphered
        );
      }
    } else if (forced) {
      ZMQInstance.ZMQHostCiphered = ZMQInstance._defaults_.get(
        "zmq_host_ciphered"
      ).toString();
      preferences.put(
        "zmq_host_ciphered",
        ZMQInstance.ZMQHostCiphered
      );
    }

    if (onlyNew.hasKey("connectSocket")) {
      // Applied even without an identity and not persisted.
      ZMQInstance.connectSocket = onlyNew.getBoolean("connectSocket");
    }

    // sKey decides socket_type: empty gives 0, non-empty gives 1. A reconnect is requested when
    // leaving type 1, or when the key text changes; e.g. old "" with type 0 and new "k" sets type
    // 1 and reconnects, while "" again with type 0 does nothing.
    if (onlyNew.hasKey("sKey")) {
      String sKey = onlyNew.getString("sKey");

      if (!currentIdentity.equalsIgnoreCase("")) {
        preferences.put("sKey", sKey);
        if (sKey.equalsIgnoreCase("")) {
          if (ZMQInstance.socket_type == 1) reconnect = true;
          ZMQInstance.socket_type = 0;
          preferences.put("socket_type", ZMQInstance.socket_type);
        } else {
          if (!ZMQInstance.sKey.equalsIgnoreCase(sKey)) reconnect = true;
          ZMQInstance.socket_type = 1;
          preferences.put("socket_type", ZMQInstance.socket_type);
        }
        ZMQInstance.sKey = sKey;
      }
    } else if (forced) {
      ZMQInstance.sKey = "";
      preferences.put("sKey", ZMQInstance.sKey);
      ZMQInstance.socket_type = 0;
      preferences.put("socket_type", ZMQInstance.socket_type);
    }

    if (onlyNew.hasKey("sip_domain")) {
      String sip_domain = onlyNew.getString("sip_domain");

      if (!currentIdentity.equalsIgnoreCase("")) {
        if (!ZMQInstance.sipDomain.equalsIgnoreCase(sip_domain)) reconnect = true;
        ZMQInstance.sipDomain = sip_domain;
        preferences.put("sip_domain", ZMQInstance.sipDomain);
      }
    } else if (forced) {
      ZMQInstance.sipDomain = ZMQInstance._defaults_.get(
        "sip_domain"
      ).toString();
      preferences.put("sip_domain", ZMQInstance.sipDomain);
    }

    if (onlyNew.hasKey("ws_host")) {
      String ws_host = onlyNew.getString("ws_host");

      if (!currentIdentity.equalsIgnoreCase("")) {
        if (!ZMQInstance.wsHost.equalsIgnoreCase(ws_host)) reconnect = true;
        ZMQInstance.wsHost = ws_host;
        preferences.put("ws_host", ZMQInstance.wsHost);
      }
    } else if (forced) {
      ZMQInstance.wsHost = ZMQInstance._defaults_.get("ws_host").toString();
      preferences.put("ws_host", ZMQInstance.wsHost);
    }

    if (onlyNew.hasKey("api_host")) {
      String api_host = onlyNew.getString("api_host");

      if (!currentIdentity.equalsIgnoreCase("")) {
        if (!ZMQInstance.apiHost.equalsIgnoreCase(api_host)) reconnect = true;
        ZMQInstance.apiHost = api_host;
        preferences.put("api_host", ZMQInstance.apiHost);
      }
    } else if (forced) {
      ZMQInstance.apiHost = ZMQInstance._defaults_.get("api_host").toString();
      preferences.put("api_host", ZMQInstance.apiHost);
    }

    if (onlyNew.hasKey("ZMQOverWS")) {
      boolean ZMQOverWS = onlyNew.getBoolean("ZMQOverWS");

      // A transport sent from JS is accepted only after the enableMode probe has run.
      if (!currentIdentity.equalsIgnoreCase("") && ZMQInstance.ZMQOverWSCheck) {
        if (ZMQInstance.ZMQOverWS != ZMQOverWS) reconnect = true;

        ZMQInstance.ZMQOverWS = ZMQOverWS;
        preferences.put("zmq_over_ws", ZMQInstance.ZMQOverWS);
      }
    } else if (forced) {
      ZMQInstance.ZMQOverWS = (boolean) ZMQInstance._defaults_.get(
        "zmq_over_ws"
      );
      preferences.put("zmq_over_ws", ZMQInstance.ZMQOverWS);
    }

    if (
      onlyNew.hasKey("access_token_expires_in") &&
      onlyNew.hasKey("access_token") &&
      onlyNew.hasKey("refresh_token")
    ) {
      // The expiry arrives as a string and is parsed with Long.valueOf, which throws on
      // non-numeric text.
      long access_token_expires_in = Long.valueOf(onlyNew.getString("access_token_expires_in"));

      String access_token = onlyNew.getString("access_token");
      String refresh_token = onlyNew.getString("refresh_token");

      if (
        !currentIdentity.equalsIgnoreCase("") &&
        access_token_expires_in != 0 &&
        !access_token.equalsIgnoreCase("") &&
        !refresh_token.equalsIgnoreCase("")
      ) {
        // Only a later expiry replaces the tokens; e.g. current 1000 with new 900 is ignored,
        // while new 2000 stores all three and reconnects.
        if (ZMQInstance.access_token_expires_in < access_token_expires_in) {
          ZMQInstance.access_token_expires_in = access_token_expires_in;
          preferences.put(
            "access_token_expires_in",
            ZMQInstance.access_token_expires_in
          );

          ZMQInstance.access_token = access_token;
          preferences.put("access_token", ZMQInstance.access_token);

          ZMQInstance.refresh_token = refresh_token;
          preferences.put("refresh_token", ZMQInstance.refresh_token);

          reconnect = true;
        }
      }
    } else if (forced) {
      ZMQInstance.access_token_expires_in = (long) ZMQInstance._defaults_.get(
        "access_token_expires_in"
      );
      preferences.put(
        "access_token_expires_in",
        ZMQInstance.access_token_expires_in
      );

      ZMQInstance.access_token = ZMQInstance._defaults_.get(
        "access_token"
      ).toString();
      preferences.put("access_token", ZMQInstance.access_token);

      ZMQInstance.refresh_token = ZMQInstance._defaults_.get(
        "refresh_token"
      ).toString();
      preferences.put("refresh_token", ZMQInstance.refresh_token);
    }

    if (onlyNew.hasKey("api_account")) {
      int api_account = onlyNew.getInt("api_account");

      // An api_account of 0 is ignored.
      if (!currentIdentity.equalsIgnoreCase("") && api_account != 0) {
        if (ZMQInstance.api_account != api_account) reconnect = true;
        ZMQInstance.api_account = api_account;
        preferences.put("api_account", ZMQInstance.api_account);
      }
    } else if (forced) {
      ZMQInstance.api_account = (int) ZMQInstance._defaults_.get("api_account");
      preferences.put("api_account", ZMQInstance.api_account);
    }

    if (onlyNew.hasKey("sip_pwd")) {
      String sip_pwd = onlyNew.getString("sip_pwd");

      if (!currentIdentity.equalsIgnoreCase("")) {
        ZMQInstance.sipPwd = sip_pwd;
        preferences.put("sip_pwd", ZMQInstance.sipPwd);
      }
    } else if (forced) {
      ZMQInstance.sipPwd = "";
      preferences.put("sip_pwd", ZMQInstance.sipPwd);
    }

    if (onlyNew.hasKey("amodel")) {
      String amodel = onlyNew.getString("amodel");

      if (!currentIdentity.equalsIgnoreCase("")) {
        ZMQInstance.Amodel = amodel;
        preferences.put("amodel", ZMQInstance.Amodel);
      }
    } else if (forced) {
      ZMQInstance.Amodel = "";
      preferences.put("amodel", ZMQInstance.Amodel);
    }

    if (onlyNew.hasKey("astatus")) {
      String astatus = onlyNew.getString("astatus");

      if (!currentIdentity.equalsIgnoreCase("")) {
        // Moving to "initial" from any other status resets the BLE manager parameters; staying at
        // "initial" does not.
        if (
          astatus.equalsIgnoreCase("initial") && !ZMQInstance.Astatus.equalsIgnoreCase(astatus)
        ) BadgeBLEService.Companion.rn_resetAll_Param_BLEManager();

        ZMQInstance.Astatus = astatus;
        preferences.put("astatus", ZMQInstance.Astatus);
      }
    } else if (forced) {
      ZMQInstance.Astatus = "";
      preferences.put("astatus", ZMQInstance.Astatus);
    }

    if (onlyNew.hasKey("withoutSIP")) {
      boolean withoutSIP = onlyNew.getBoolean("withoutSIP");

      if (!currentIdentity.equalsIgnoreCase("")) {
        if (ZMQInstance.withoutSIP != withoutSIP) reconnect = true;
        ZMQInstance.withoutSIP = withoutSIP;
        preferences.put("without_sip", ZMQInstance.withoutSIP);
      }
    } else if (forced) {
      ZMQInstance.withoutSIP = (boolean) ZMQInstance._defaults_.get(
        "without_sip"
      );
      preferences.put("without_sip", ZMQInstance.withoutSIP);
    }

    if (onlyNew.hasKey("enableMainLibreFunctionApp")) {
      boolean enableMainLibreFunctionApp = onlyNew.getBoolean("enableMainLibreFunctionApp");

      if (!currentIdentity.equalsIgnoreCase("")) {
        // Only a change starts or stops BadgeBLEService; a forced reset always calls
        // startStopService.
        if (ZMQInstance.enableMainLibreFunctionApp != enableMainLibreFunctionApp) {
          ZMQInstance.enableMainLibreFunctionApp = enableMainLibreFunctionApp;
          preferences.put("enableMainLibreFunctionApp", enableMainLibreFunctionApp);
          Activity activity = getCurrentActivity();
          BadgeBLEService.Companion.startStopService(activity);
        } else {
          ZMQInstance.enableMainLibreFunctionApp = enableMainLibreFunctionApp;
          preferences.put("enableMainLibreFunctionApp", enableMainLibreFunctionApp);
        }
      }
    } else if (forced) {
      ZMQInstance.enableMainLibreFunctionApp = (boolean) ZMQInstance._defaults_.get(
        "enable_main_libre_function_app"
      );
      preferences.put("enableMainLibreFunctionApp", ZMQInstance.enableMainLibreFunctionApp);
      Activity activity = ReactNativeNBackgroundMode.this.getCurrentActivity();
      BadgeBLEService.Companion.startStopService(activity);
    }

    if (onlyNew.hasKey("backToForeground")) {
      boolean backToForeground = onlyNew.getBoolean("backToForeground");

      if (!currentIdentity.equalsIgnoreCase("")) {
        ZMQInstance.backToForeground = backToForeground;
        preferences.put("back_to_foreground", ZMQInstance.backToForeground);
      }
    } else if (forced) {
      ZMQInstance.backToForeground = (boolean) ZMQInstance._defaults_.get(
        "back_to_foreground"
      );
      preferences.put("back_to_foreground", ZMQInstance.backToForeground);
    }

    if (onlyNew.hasKey("enableBandwidth")) {
      boolean enableBandwidth = onlyNew.getBoolean("enableBandwidth");

      if (!currentIdentity.equalsIgnoreCase("")) {
        ZMQInstance.enableBandwidth = enableBandwidth;
        preferences.put("enable_bandwidth", ZMQInstance.enableBandwidth);
      }
    } else if (forced) {
      ZMQInstance.enableBandwidth = (boolean) ZMQInstance._defaults_.get(
        "enable_bandwidth"
      );
      preferences.put("enable_bandwidth", ZMQInstance.enableBandwidth);
    }

    if (onlyNew.hasKey("mainlibre_mode")) {
      int mainlibreMode = onlyNew.getInt("mainlibre_mode");

      if (!currentIdentity.equalsIgnoreCase("")) {
        if (ZMQInstance.mainlibreMode != mainlibreMode) {
          ZMQInstance.mainlibreMode = mainlibreMode;
          reconnect = true;
        } else ZMQInstance.mainlibreMode = mainlibreMode;

        preferences.put("mainlibre_mode", ZMQInstance.mainlibreMode);
      }
    } else if (forced) {
      ZMQInstance.mainlibreMode = (int) ZMQInstance._defaults_.get(
        "mainlibre_mode"
      );
      preferences.put("mainlibre_mode", ZMQInstance.mainlibreMode);
    }

    if (onlyNew.hasKey("mainlibre_active")) {
      int mainlibreActive = onlyNew.getInt("mainlibre_active");

      if (!currentIdentity.equalsIgnoreCase("")) {
        if (ZMQInstance.mainlibreActive != mainlibreActive) {
          ZMQInstance.mainlibreActive = mainlibreActive;

          // On change, 0 switches BadgeBLEService to shake mode and any other value to badge mode,
          // then a reconnect is requested.
          if (ZMQInstance.mainlibreActive == 0)
            BadgeBLEService.Companion.enable_mainlibre_shake(
              ReactNativeNBackgroundMode.this.getReactApplicationContext()
            );
          else
            BadgeBLEService.Companion.enable_mainlibre_badge_mode(
              ReactNativeNBackgroundMode.this.getReactApplicationContext()
            );

          reconnect = true;
        } else ZMQInstance.mainlibreActive = mainlibreActive;

        preferences.put(
          "mainlibre_active",
          ZMQInstance.mainlibreActive
        );
      }
    } else if (forced) {
      ZMQInstance.mainlibreActive = (int) ZMQInstance._defaults_.get(
        "mainlibre_active"
      );
      preferences.put(
        "mainlibre_active",
        ZMQInstance.mainlibreActive
      );
    }

    if (onlyNew.hasKey("mainlibre_sensitivity_open")) {
      int mainlibreSensitivityOpen = onlyNew.getInt("mainlibre_sensitivity_open");

      if (!currentIdentity.equalsIgnoreCase("")) {
        if (
          ZMQInstance.mainlibreSensitivityOpen != mainlibreSensitivityOpen
        ) {
          // Called with the old and new values before the field is updated.
          BadgeBLEService.Companion.update_rssi_open(
            ZMQInstance.mainlibreSensitivityOpen,
            mainlibreSensitivityOpen
          );

          ZMQInstance.mainlibreSensitivityOpen = mainlibreSensitivityOpen;

          reconnect = true;
        } else ZMQInstance.mainlibreSensitivityOpen = mainlibreSensitivityOpen;

        preferences.put(
          "mainlibre_sensitivity_open",
          ZMQInstance.mainlibreSensitivityOpen
        );
      }
    } else if (forced) {
      ZMQInstance.mainlibreSensitivityOpen = (int) ZMQInstance._defaults_.get(
        "mainlibre_sensitivity_open"
      );
      preferences.put(
        "mainlibre_sensitivity_open",
        ZMQInstance.mainlibreSensitivityOpen
      );
    }

    if (onlyNew.hasKey("mainlibre_sensitivity_connection")) {
      int mainlibreSensitivityConnection = onlyNew.getInt("mainlibre_sensitivity_connection");

      // A changed connection sensitivity updates the RSSI setting through BadgeBLEService and
      // requests a reconnect.
      if (!currentIdentity.equalsIgnoreCase("")) {
        if (
          ZMQInstance.mainlibreSensitivityConnection !=
          mainlibreSensitivityConnection
        ) {
          BadgeBLEService.Companion.update_rssi_connection(
            ZMQInstance.mainlibreSensitivityConnection,
            mainlibreSensitivityConnection
          );

          ZMQInstance.mainlibreSensitivityConnection = mainlibreSensitivityConnection;

          reconnect = true;
        } else ZMQInstance.mainlibreSensitivityConnection = mainlibreSensitivityConnection;

        preferences.put(
          "mainlibre_sensitivity_connection",
          ZMQInstance.mainlibreSensitivityConnection
        );
      }
    } else if (forced) {
      ZMQInstance.mainlibreSensitivityConnection = (int) ZMQInstance._defaults_.get(
        "mainlibre_sensitivity_connection"
      );
      preferences.put(
        "mainlibre_sensitivity_connection",
        ZMQInstance.mainlibreSensitivityConnection
      );
    }

    if (onlyNew.hasKey("dontDisturb")) {
      Boolean dontDisturb = onlyNew.getBoolean("dontDisturb");

      if (!currentIdentity.equalsIgnoreCase("")) {
        if (ZMQInstance.dontDisturb != dontDisturb) {
          ZMQInstance.dontDisturb = dontDisturb;
          reconnect = true;
        } else ZMQInstance.dontDisturb = dontDisturb;

        preferences.put("dontDisturb", ZMQInstance.dontDisturb);
      }
    } else if (forced) {
      ZMQInstance.dontDisturb = (boolean) ZMQInstance._defaults_.get(
        "dont_disturb"
      );
      preferences.put("dontDisturb", ZMQInstance.dontDisturb);
    }

    if (onlyNew.hasKey("melody")) {
      int melody = onlyNew.getInt("melody");

      if (!currentIdentity.equalsIgnoreCase("")) {
        if (ZMQInstance.melody != melody) {
          ZMQInstance.melody = melody;
          // The ringtone is refreshed after the field holds the new melody.
          BMAudioManager.updateRingtone(context);
          reconnect = true;
        } else ZMQInstance.melody = melody;

        preferences.put("melody", ZMQInstance.melody);
      }
    } else if (forced) {
      ZMQInstance.melody = (int) ZMQInstance._defaults_.get("melody");
      preferences.put("melody", ZMQInstance.melody);
    }

    // autoPreviewVideo and dozeAsked live in preferences only and have no forced reset.
    if (onlyNew.hasKey("autoPreviewVideo")) {
      Boolean autoPreviewVideo = onlyNew.getBoolean("autoPreviewVideo");

      if (!currentIdentity.equalsIgnoreCase("")) {
        preferences.put("autoPreviewVideo", autoPreviewVideo);
      }
    }

    if (onlyNew.hasKey("dozeAsked")) {
      Boolean dozeAsked = onlyNew.getBoolean("dozeAsked");

      if (!currentIdentity.equalsIgnoreCase("")) {
        preferences.put("dozeAsked", dozeAsked);
      }
    }

    if (onlyNew.hasKey("fcm_token")) {
      String fcm_token = onlyNew.getString("fcm_token");

      if (!currentIdentity.equalsIgnoreCase("")) {
        if (!ZMQInstance.fcm_token.equalsIgnoreCase(fcm_token)) reconnect = true;
        ZMQInstance.fcm_token = fcm_token;
        // Stored under the preference key "fcmtoken".
        preferences.put("fcmtoken", ZMQInstance.fcm_token);
      }
    } else if (forced) {
      ZMQInstance.fcm_token = "";
      preferences.put("fcmtoken", ZMQInstance.fcm_token);
    }

    // One increment, however many settings changed in this call.
    if (reconnect) {
      synchronized (ZMQInstance.class) {
        ZMQInstance.reconnectDemands++;
      }
    }
  }

  /**
   * Queues a [target, message] pair only when the socket kind matches the current socket_type;
   * e.g. "open" while socket_type is 1 is dropped silently.
   */
  public void messagesTosend(String sType, String sTarget, String sMessage) {
    if (
      (sType.equalsIgnoreCase("secure") && ZMQInstance.socket_type == 1) ||
      (sType.equalsIgnoreCase("open") && ZMQInstance.socket_type == 0)
    ) {
      synchronized (ZMQInstance.class) {
        ZMQInstance.messagesTosend.add(new String[] { sTarget, sMessage });
      }
    }
  }

  /**
   * Copies the persisted calls text ("[]" when none) into initProps wrapped in a map; failures
   * leave the previous entry.
   */
  private void restore_calls() {
    try {
      ReactApplicationContext context = getReactApplicationContext();

      AppPreferences preferences = new AppPreferences(context);

      String calls = preferences.getString("calls", "[]");

      WritableMap reactCalls = Arguments.createMap();
      reactCalls.putString("calls", calls);
      ZMQInstance.initProps.put("calls", reactCalls);
    } catch (Exception e) {}
  }

  private void restore_maopenings() {
    try {
      ReactApplicationContext context = getReactApplicationContext();

      AppPreferences preferences = new AppPreferences(context);

      String maopenings = preferences.getString("maopenings", "[]");

      WritableMap reactMaOpenings = Arguments.createMap();
      reactMaOpenings.putString("maopenings", maopenings);
      ZMQInstance.initProps.put("maopenings", reactMaOpenings);
    } catch (Exception e) {}
  }

  /**
   * Also keeps the text in ZMQInstance.weektypes, unlike calls and openings.
   */
  private void restore_weektypes() {
    try {
      ReactApplicationContext context = getReactApplicationContext();

      AppPreferences preferences = new AppPreferences(context);

      String weektypes = preferences.getString("weektypes", "[]");

      WritableMap reactWeektypes = Arguments.createMap();
      reactWeektypes.putString("weektypes", weektypes);
      ZMQInstance.initProps.put("weektypes", reactWeektypes);

      ZMQInstance.weektypes = weektypes;
    } catch (Exception e) {}
  }

  /**
   * Defaults to "{}" and mirrors the text into ZMQInstance.alarms.
   */
  private void restore_alarms() {
    try {
      ReactApplicationContext context = getReactApplicationContext();

      AppPreferences preferences = new AppPreferences(context);

      String alarms = preferences.getString("alarms", "{}");

      WritableMap reactAlarms = Arguments.createMap();
      reactAlarms.putString("alarms", alarms);
      ZMQInstance.initProps.put("alarms", reactAlarms);

      ZMQInstance.alarms = alarms;
    } catch (Exception e) {}
  }

  /**
   * Persists the array's toString text; restore_calls hands that same text back to JS.
   */
  private void store_calls(ReadableArray array) {
    try {
      ReactApplicationContext context = getReactApplicationContext();
      new AppPreferences(context).put("calls", array.toString());
    } catch (Exception e) {}
  }

  private void store_maopenings(ReadableArray array) {
    try {
      ReactApplicationContext context = getReactApplicationContext();
      new AppPreferences(context).put("maopenings", array.toString());
    } catch (Exception e) {}
  }

  /**
   * Any change to the week types also requests a reconnect.
   */
  private void store_weektypes(ReadableArray array) {
    try {
      ReactApplicationContext context = getReactApplicationContext();
      AppPreferences preferences = new AppPreferences(context);
      ZMQInstance.weektypes = array.toString();
      preferences.put("weektypes", ZMQInstance.weektypes);
      synchronized (ZMQInstance.class) {
        ZMQInstance.reconnectDemands++;
      }
    } catch (Exception e) {}
  }

  /**
   * Static so callers with only a Context can save alarms; it does not refresh initProps.
   */
  public static void store_alarms(JSONObject array, Context context) {
    try {
      ZMQInstance.alarms = array.toString();

      AppPreferences preferences = new AppPreferences(context);
      preferences.put("alarms", ZMQInstance.alarms);
    } catch (Exception e) {}
  }

  /**
   * JS-facing wrapper; the private store_calls(ReadableArray) does the write on a ReactTask and
   * the task returns true.
   */
  @ReactMethod
  public void store_calls(final ReadableArray data, final Callback callback) {
    new ReactTask(callback) {
      @Override
      Object run() throws Exception {
        ReactNativeNBackgroundMode.this.store_calls(data);
        return true;
      }
    }.start();
  }

  @ReactMethod
  public void store_maopenings(final ReadableArray data, final Callback callback) {
    new ReactTask(callback) {
      @Override
      Object run() throws Exception {
        ReactNativeNBackgroundMode.this.store_maopenings(data);
        return true;
      }
    }.start();
  }

  @ReactMethod
  public void store_weektypes(final ReadableArray data, final Callback callback) {
    new ReactTask(callback) {
      @Override
      Object run() throws Exception {
        ReactNativeNBackgroundMode.this.store_weektypes(data);
        return true;
      }
    }.start();
  }

  /**
   * Above API 30 it reports location as available through the listener; from 23 to 30 it opens the
   * location settings prompt when location is off, or requests fine location with request code 999
   * when permission is missing. The callback is not called.
   */
  @ReactMethod
  public void requestLocationPermission(final Callback callback) {
    int SDK_INT = android.os.Build.VERSION.SDK_INT;

    if (SDK_INT > Build.VERSION_CODES.R) {
      ZMQInstance.mListener.onGeoLocalisationState(true);
    } else if (SDK_INT >= Build.VERSION_CODES.M) {
      ReactContext reactContext = getReactApplicationContext();
      LocationManager locationManager = (LocationManager) reactContext.getSystemService(Context.LOCATION_SERVICE);

      Boolean isActivated = LocationManagerCompat.isLocationEnabled(locationManager);

      if (!isActivated) {
        new Thread(
          new Runnable() {
            public void run() {
              try {
                Thread.sleep(500);
                Activity activity = getCurrentActivity();
                BadgeBLEService.Companion.showEnableLocationSetting(activity);
              } catch (Exception e) {}
            }
          }
        ).start();
      } else {
        BadgeBLEService.Companion.locationPermission(reactContext);

        if (!BadgeBLEService.locationPermission) {
          new Thread(
            new Runnable() {
              public void run() {
                try {
                  Thread.sleep(500);
                  ActivityCompat.requestPermissions(
                    getCurrentActivity(),
                    new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                    999
                  );
                } catch (Exception e) {}
              }
            }
          ).start();
        }
      }
    }
  }

  /**
   * Requests RECORD_AUDIO with request code 997 from a background thread; the callback is not
   * called.
   */
  @ReactMethod
  public void enableMicrophonePermission(final Callback callback) {
    new Thread(new Runnable() {
      public void run() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          ActivityCompat.requestPermissions(getCurrentActivity(), new String[] {
            Manifest.permission.RECORD_AUDIO
          }, 997);
        }
      }
    }).start();
  }

  /**
   * Ringtone control on a ReactTask: each call runs the matching BMAudioManager method with the
   * application context and returns true.
   */
  @ReactMethod
  public void stopRingtone(final Callback callback) {
    new ReactTask(callback) {
      @Override
      Object run() throws Exception {
        BMAudioManager.stopRingtone(
          ReactNativeNBackgroundMode.this.getReactApplicationContext()
        );
        return true;
      }
    }.start();
  }

  @ReactMethod
  public void startRingtone(final Callback callback) {
    new ReactTask(callback) {
      @Override
      Object run() throws Exception {
        BMAudioManager.startRingtone(
          ReactNativeNBackgroundMode.this.getReactApplicationContext()
        );
        return true;
      }
    }.start();
  }

  @ReactMethod
  public void tryRingtone(final Integer index, final Callback callback) {
    new ReactTask(callback) {
      @Override
      Object run() throws Exception {
        // index is passed through to BMAudioManager unchanged.
        BMAudioManager.tryRingtone(
          ReactNativeNBackgroundMode.this.getReactApplicationContext(),
          index
        );
        return true;
      }
    }.start();
  }

  /**
   * Opens the battery optimization settings list when the app is already exempt, otherwise the
   * exemption request for this package; the intent starts from the application context, which
   * needs FLAG_ACTIVITY_NEW_TASK.
   */
  @ReactMethod
  public void doze(final Callback callback) {
    new Thread(new Runnable() {
      public void run() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          try {
            Thread.sleep(500);
            ContextWrapper context = getReactApplicationContext();
            Intent myIntent = new Intent();
            String packageName = context.getApplicationContext().getPackageName();
            PowerManager pm = (PowerManager) context
              .getApplicationContext()
              .getSystemService(Context.POWER_SERVICE);
            if (pm.isIgnoringBatteryOptimizations(packageName))
              myIntent.setAction(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            else {
              myIntent.setAction(
                android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
              );
              myIntent.setData(Uri.parse("package:" + packageName));
            }
            myIntent.addFlags(
              Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            );
            context.getApplicationContext().startActivity(myIntent);
          } catch (Exception e) {}
        }
      }
    }).start();
  }

  @ReactMethod
  public void speaker(final Callback callback) {
    new ReactTask(callback) {
      @Override
      Object run() throws Exception {
        // The second argument is false for both speaker and earpiece routing.
        BMAudioManager.speaker(
          ReactNativeNBackgroundMode.this.getReactApplicationContext(),
          false
        );
        return true;
      }
    }.start();
  }

  @ReactMethod
  public void earpiece(final Callback callback) {
    new ReactTask(callback) {
      @Override
      Object run() throws Exception {
        BMAudioManager.earpiece(
          ReactNativeNBackgroundMode.this.getReactApplicationContext(),
          false
        );
        return true;
      }
    }.start();
  }

  @ReactMethod
  public void enableBLE(final Callback callback) {
    // The current activity must be an AppCompatActivity; the cast runs on the calling thread and
    // throws otherwise.
    BadgeBLEService.Companion.enableBLE(
      getReactApplicationContext(),
      (AppCompatActivity) getCurrentActivity()
    );
  }

  /**
   * Filled in by the constructor from the system alarm service.
   */
  private AlarmManager alarmManager;

  /**
   * val1 selects an alarm action on a background thread: 0 adds a BLE detection alarm when title,
   * body, token and timestamp are all given, 1 deletes the first stored alarm, 2 resets BLE
   * detection alarms, 3 stores an empty alarm set.
   */
  @ReactMethod
  public void tamper_demo(final ReadableMap reactMap, final Callback callback) {
    Alarme alarme = new Alarme();

    Runnable r =
      new Runnable() {
        public void run() {
          ReactApplicationContext context = getReactApplicationContext();
          Intent intent = new Intent(context, AlarmReceiver.class);

          if (reactMap.hasKey("val1")) {
            intent.putExtra("val1", reactMap.getInt("val1"));

            if (reactMap.getInt("val1") == 0) {
              if (reactMap.hasKey("title") && reactMap.hasKey("body") && reactMap.hasKey("token") && reactMap.hasKey("timestamp")) {
                alarme.addAlarm(
                  context,
                  reactMap.getString("title"),
                  reactMap.getString("body"),
                  reactMap.getString("token"),
                  AlarmeType.Detection_ble.getKey(),
                  reactMap.getInt("timestamp")
                );
              }
            } else if (reactMap.getInt("val1") == 1) {
              try {
                // Deletes the first key in the parsed alarms object's iteration order; an empty
                // object does nothing.
                JSONObject object = new JSONObject(ZMQInstance.alarms);
                if (object.length() > 0) {
                  JSONArray names = object.names();
                  alarme.delAlarm(context, names.getString(0));
                }
              } catch (JSONException e) {}
            } else if (reactMap.getInt("val1") == 2) {
              alarme.resetAlarms(context, AlarmeType.Detection_ble.getKey());
            } else if (reactMap.getInt("val1") == 3) {
              try {
                JSONObject object = new JSONObject("{}");
                alarme.store_alarms(object, context);
              } catch (JSONException e) {}
            }
          }

          if (reactMap.hasKey("val2")) {
            intent.putExtra("val2", reactMap.getString("val2"));
          }
        }
      };

    new Thread(r).start();
  }

  @ReactMethod
  public void tamper_BLE_status_in_relays(final boolean status, final Callback callback) {
    Runnable r =
      new Runnable() {
        public void run() {}
      };

    new Thread(r).start();
  }

  /**
   * Toggles the mainlibre flag of one relay on the stored boards, or clears every flag when relay
   * is -1, then stores the result and emits relays.
   */
  @ReactMethod
  public void tamper_mainlibre_status_in_relays(final ReadableMap reactMap, final Callback callback) {
    try {
      String identity = reactMap.getString("identity");
      int relay_block = reactMap.getInt("relay");

      ReactApplicationContext context = getReactApplicationContext();
      AppPreferences preferences = new AppPreferences(context);

      String stringRBoards = preferences.getString("relays", "{}");
      JSONObject obj = new JSONObject(stringRBoards);
      JSONArray container_keys = obj.names();

      for (int i = 0; i < container_keys.length(); i++) {
        JSONObject elem_obj = obj.getJSONObject(container_keys.getString(i));
        if (elem_obj.has("boards")) {
          JSONArray elem_boards_obj = elem_obj.getJSONArray("boards");

          for (int m = 0; m < elem_boards_obj.length(); m++) {
            JSONObject board_obj = elem_boards_obj.getJSONObject(m);
            // An empty identity matches every board that has a status array.
            if (
              board_obj.has("relay_mainlibre_status") &&
              board_obj.has("identity") &&
              (
                board_obj.getString("identity").equalsIgnoreCase(identity) ||
                identity.equalsIgnoreCase("")
              )
            ) {
              JSONArray relay_mainlibre_status_obj = new JSONArray(board_obj.getString("relay_mainlibre_status"));
              JSONArray relay_access_mobile_v2_Object = new JSONArray(board_obj.getString("relay_access_mobile_v2"));

              // relay -1 sets every existing flag of the matched board to false.
              if (relay_block == -1) {
                for (int p = 0; p < relay_mainlibre_status_obj.length(); p++) {
                  relay_mainlibre_status_obj.put(p, false);
                }

                board_obj.put("relay_mainlibre_status", relay_mainlibre_status_obj);
              } else {
                JSONObject relay_mobile_v2 = relay_access_mobile_v2_Object.getJSONObject(relay_block);

                // Toggle: a false flag on an eligible relay (mode 2, type not -1 or 0) turns true;
                // anything else turns false. E.g. a false flag on mode 2 type 3 gives true, and a
                // second call gives false. An index out of range throws and nothing is stored.
                if (
                  !(boolean) relay_mainlibre_status_obj.get(relay_block) &&
                  (
                    relay_mobile_v2.getInt("mode") == 2 &&
                    relay_mobile_v2.getInt("type") != -1 &&
                    relay_mobile_v2.getInt("type") != 0
                  )
                ) {
                  relay_mainlibre_status_obj.put(relay_block, true);
                } else {
                  relay_mainlibre_status_obj.put(relay_block, false);
                }

                board_obj.put("relay_mainlibre_status", relay_mainlibre_status_obj);
              }

              // For a given identity, each match stores and emits at once; the break leaves only
              // the boards loop, so a match in a later container stores again.
              if (!identity.equalsIgnoreCase("")) {
                preferences.put("relays", obj.toString());
                ReactNativeNBackgroundMode.this.relays_callback(false);
                break;
              }
            }
          }
        }
      }

      // With an empty identity, all matched boards are changed first and stored once at the end.
      if (identity.equalsIgnoreCase("")) {
        preferences.put("relays", obj.toString());
        ReactNativeNBackgroundMode.this.relays_callback(false);
      }
    } catch (Exception e) {}
  }
}
