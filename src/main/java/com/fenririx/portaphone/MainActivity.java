/*
 * Hosts the React Native screen and runs the native start-up checks around it. On create it
 * requests phone-state permission and wires BLE and call-screen events. On resume it asks once for
 * notification permission and only then chains to the battery-optimisation prompt. Flags in the
 * "perm" SharedPreferences file record whether each prompt was already shown, so a permanently
 * refused notification permission sends the user to settings instead of asking again. The Tray
 * "back_to_foreground" preference and the shared ZMQInstance.inCall flag decide whether call start
 * and end show the activity over the lock screen. Permission and activity results are reported to
 * ZMQInstance.mListener.
 */
package com.fenririx.portaphone;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.facebook.react.ReactActivity;
import com.fenririx.backgroundMode.Analytics;
import com.fenririx.backgroundMode.BMAudioManager;
import com.fenririx.backgroundMode.ZMQInstance;
import com.fenririx.backgroundMode.mainlibre.BadgeBLEService;

import net.grandcentrix.tray.AppPreferences;

public class MainActivity extends ReactActivity {
   /**
    * Request code for the READ_PHONE_STATE request made in onCreate; its result is only logged in
    * onRequestPermissionsResult.
    */
   private static final int PERMISSION_REQUEST_CODE = 123;
  /**
   * Created in onCreate; the wake lock below is used only by the pre-O_MR1 branches of the
   * turnScreen methods.
   */
  private PowerManager powerManager;
  private PowerManager.WakeLock wakeLock;

    /**
     * Request code for the battery-optimisation exemption screen; onActivityResult only logs the
     * outcome and the current exemption state.
     */
    private static final int REQ_IGNORE_BATTERY_OPTIMIZATIONS = 2001;

  /**
   * Set once onResume has asked for notifications or opened their settings, so the resume that
   * follows the dialog or the settings page does not do it again.
   */
  private boolean notifPrompted = false;

  /**
   * The flag stays false until setBatteryAsked stores it, and it persists across launches, so the
   * battery prompt is shown at most once per app data.
   */
  private boolean wasBatteryAsked() {
    SharedPreferences p = getSharedPreferences("perm", MODE_PRIVATE);
    return p.getBoolean("batteryAsked", false);
  }

  /**
   * Combined with shouldShowRequestPermissionRationale, this tells a first request (flag false)
   * apart from a permanent refusal (flag true and rationale false).
   */
  private boolean wasNotifAsked() {
    SharedPreferences p = getSharedPreferences("perm", MODE_PRIVATE);
    return p.getBoolean("notifAsked", false);
  }

  /**
   * apply() writes asynchronously; the only caller is the launcher callback, so the flag becomes
   * true only after the user has answered the system dialog once.
   */
  private void setNotifAsked() {
    getSharedPreferences("perm", MODE_PRIVATE).edit()
      .putBoolean("notifAsked", true)
      .apply();
  }

  private void setBatteryAsked() {
    getSharedPreferences("perm", MODE_PRIVATE).edit()
      .putBoolean("batteryAsked", true)
      .apply();
  }

  /**
   * Registered as a field initializer because registerForActivityResult must be called before the
   * activity reaches STARTED; calling it later, for example in onResume, would throw.
   */
  private final androidx.activity.result.ActivityResultLauncher<String> requestPermissionLauncher =
        registerForActivityResult(
          new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
          granted -> {
            // The flag is stored before branching, so a later denial with no rationale is
            // recognised as "don't ask again".
            setNotifAsked();
            if (granted) {
              // ✅ 1) Notif autorisées -> on enchaîne OEM/batterie
              requestIgnoreBatteryOptimizationsIfNeeded();
            } else {

              // POST_NOTIFICATIONS is a runtime permission only from API 33, so earlier versions
              // need no follow-up after a denial.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

                String perm = android.Manifest.permission.POST_NOTIFICATIONS;
                boolean rationale = shouldShowRequestPermissionRationale(perm);

                // Si ce n'est plus demandable (don't ask) => settings
                if (wasNotifAsked() && !rationale) {
                  openAppNotificationSettings();
                }
              }
            }
          });
  /**
   * Below API 23 there is no Doze exemption to grant, so the method reports true. A null
   * PowerManager counts as not exempted.
   */
  private boolean isIgnoringBatteryOptimizations() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

    PowerManager pm = (PowerManager) getSystemService(android.content.Context.POWER_SERVICE);
    return pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
  }

  /**
   * The flag is set before the intent is launched, so the dialog is never shown twice, even if
   * launching throws. Example: on the first resume, notifications are granted and the app is not
   * exempted, so the flag is false; it is set and the dialog opens. On the next resume the method
   * returns at the flag check.
   */
  private void requestIgnoreBatteryOptimizationsIfNeeded() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

    if (isIgnoringBatteryOptimizations()) return;

    // ✅ n’ouvre qu’une seule fois
    if (wasBatteryAsked()) return;
    setBatteryAsked();

    try {
      Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
      intent.setData(Uri.parse("package:" + getPackageName()));
      // startActivityForResult is used so that REQ_IGNORE_BATTERY_OPTIMIZATIONS comes back through
      // onActivityResult.
      startActivityForResult(intent, REQ_IGNORE_BATTERY_OPTIMIZATIONS);
    } catch (Exception e) {
      Log.w("Client", "Cannot request ignore battery optimizations", e);
    }
  }

  /**
   * Re-sends every configuration change as a broadcast with action "onConfigurationChanged" and
   * the Configuration in the "newConfig" extra, so code registered for that action can react.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    Intent intent = new Intent("onConfigurationChanged");
    intent.putExtra("newConfig", newConfig);
    this.sendBroadcast(intent);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // For request code 999, RESULT_OK re-reads the location permission through BadgeBLEService
      // and reports the geolocation state. RESULT_CANCELED reports false. Any other result code
      // reports nothing.
      switch (requestCode) {
          case 999:
              switch (resultCode) {
                  case RESULT_OK:
                      LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                      BadgeBLEService.Companion.locationPermission(this);
                      // Reports true only when location services are on and the permission flag
                      // refreshed on the previous line is set.
                      if (LocationManagerCompat.isLocationEnabled(lm) && BadgeBLEService.locationPermission == true) {
                          ZMQInstance.mListener.onGeoLocalisationState(true);
                      } else
                          ZMQInstance.mListener.onGeoLocalisationState(false);
                      break;
                  case RESULT_CANCELED:
                      ZMQInstance.mListener.onGeoLocalisationState(false);
                      break;
              }
              break;
        case REQ_IGNORE_BATTERY_OPTIMIZATIONS:
          Log.w("Client", "Ignore battery optimizations resultCode=" + resultCode
            + " ignoringNow=" + isIgnoringBatteryOptimizations());
          break;
      }
      // super is called after the local handling so React Native and fragments still receive every
      // result, including the codes handled above.
      super.onActivityResult(requestCode, resultCode, data);
  }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Each case matches a request code passed to requestPermissions; codes not listed go
      // straight to super.
      switch (requestCode) {
        case 999:
          // If request is cancelled, the result arrays are empty.
          if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            // Even when the first result is granted, ACCESS_FINE_LOCATION is checked separately.
            // If only a coarser permission was granted, no state is reported at all.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
              == PackageManager.PERMISSION_GRANTED) {

              LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
              BadgeBLEService.Companion.locationPermission(this);
              if (LocationManagerCompat.isLocationEnabled(lm) && BadgeBLEService.locationPermission == true) {
                ZMQInstance.mListener.onGeoLocalisationState(true);
              } else
                ZMQInstance.mListener.onGeoLocalisationState(false);
            }
          } else {
            ZMQInstance.mListener.onGeoLocalisationState(false);
          }
          break;
        // Reports true whenever the first permission is granted, whatever the second result is.
        // Example: [GRANTED, DENIED] takes the second branch and gives true; an empty array or
        // [DENIED, GRANTED] gives false.
        case 326:
          if (grantResults.length > 1
            && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
            grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            ZMQInstance.mListener.onBluetoothPermission(true);
          } else if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED
          ) {
            ZMQInstance.mListener.onBluetoothPermission(true);
          } else {
            ZMQInstance.mListener.onBluetoothPermission(false);
          }
          break;
        // The outcome is only logged; no other code path depends on it.
        case PERMISSION_REQUEST_CODE:
          if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // La permission a été accordée, vous pouvez exécuter votre logique ici.
            Log.w("connectionType", "La permission a été accordée, vous pouvez exécuter votre logique ici");
          } else {
            // La permission n'a pas été accordée, vous pouvez gérer cela en conséquence.
            Log.w("connectionType", "La permission n'a pas été accordée, vous pouvez gérer cela en conséquence");
          }
          break;
      }
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      // setDecorFitsSystemWindows(true) keeps the content laid out inside the system bars. On API
      // 35+ the status bar colour is forced to black.
      super.onCreate(savedInstanceState);
      // ✅ Active l’edge-to-edge “contrôlé” (important Android 15+)
      androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
        getWindow().setStatusBarColor(android.graphics.Color.BLACK);
      }
      Log.w("Client", "SDK_INT=" + Build.VERSION.SDK_INT);
      // ZMQInstance receives the application context here, before BLE, audio and analytics are set
      // up below.
      ZMQInstance.setContext(this.getApplicationContext());
      // Requests READ_PHONE_STATE only when it is missing; the answer arrives asynchronously in
      // onRequestPermissionsResult under PERMISSION_REQUEST_CODE.
      if (!checkPermission()) {
          requestPermission();
      }


     // Without a Bluetooth adapter, BLE is not initialised and the call listener is never attached
     // to BMAudioManager, so onCallScreen and offCallScreen are not triggered from here.
     if (BluetoothAdapter.getDefaultAdapter() != null) {
        BadgeBLEService.Companion.initBLEBadge(this);
        BMAudioManager.mListener = onEventListenerInstance;
     }
      Context mContext = getApplicationContext();
      Analytics.init(mContext);

    powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired. The lock is
    // reference counted by default, which is why the acquire and release calls below check isHeld.
    wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |  PowerManager.ACQUIRE_CAUSES_WAKEUP, "AppName:TAG");


    net.grandcentrix.tray.AppPreferences appPreferences = new AppPreferences(mContext);
    // push_call_in_progress defaults to 0 when absent. back_to_foreground falls back to
    // ZMQInstance.backToForeground when it has not been stored.
    int callOutSide = appPreferences.getInt("push_call_in_progress", 0);
    Boolean backToFront = appPreferences.getBoolean("back_to_foreground", ZMQInstance.backToForeground);
    if (backToFront)
    {
      turnScreenOnAndKeyguardOff();
    }
    // The key is zeroed and then removed, so any later read falls back to the default 0.
    if (callOutSide != 0) {
       appPreferences.put("push_call_in_progress", 0);
       appPreferences.remove("push_call_in_progress");
    }
  }

  /**
   * Returns the name of the main component registered from JavaScript.
   * This is used to schedule rendering of the component.
   */

  @Override
  protected String getMainComponentName() {
    return "Portaphone";
  }

    /**
     * Before API 33, posting notifications needs no runtime grant, so the method reports true.
     */
    private boolean isNotificationPermissionGranted() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true; // pré Android 13
    return ContextCompat.checkSelfPermission(
      this,
      android.Manifest.permission.POST_NOTIFICATIONS
    ) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * On API 26+ this opens the app's notification settings page; older versions open the app
     * details page. FLAG_ACTIVITY_NEW_TASK lets the intent start from any context.
     */
    private void openAppNotificationSettings() {
    Intent intent = new Intent();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
    intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
    } else {
      intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      intent.setData(android.net.Uri.parse("package:" + getPackageName()));
    }
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
    }

    /**
     * Called when a call screen starts. It uses the same decision as onResume: a permanent refusal
     * opens settings, otherwise the launcher asks, and its callback chains to the battery prompt
     * if the user grants.
     */
    private void ensureNotificationPermissionForIncomingCall() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;

  if (!isNotificationPermissionGranted()) {
      String perm = android.Manifest.permission.POST_NOTIFICATIONS;
      boolean rationale = shouldShowRequestPermissionRationale(perm);
      if (wasNotifAsked() && !rationale) {
          openAppNotificationSettings();
          return;
      } else {
          requestPermissionLauncher.launch(perm);
      }
  }
}

private boolean checkPermission() {
  // Checker si la permission READ_PHONE_STATE est donnée pour Android Marshmallow ou toute autre version d'Android qui s'exécute sur des
  // appareils qui ont cette version, si leur version est inférieure à Android Marshmallow, la permission est automatiquement accordée.
  return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
}

/**
 * The request is asynchronous; nothing waits for the answer, which is handled in
 * onRequestPermissionsResult.
 */
private void requestPermission() {
    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_PHONE_STATE}, PERMISSION_REQUEST_CODE);
}


  /**
   * Before super.onPause, marks app_state_active false. When back_to_foreground is on and no call
   * is active, it stops showing the activity over the lock screen. It then logs an
   * app_to_background event with a timestamp and workspace "native".
   */
  @Override
  protected void onPause() {
    Context mContext = getApplicationContext();
    net.grandcentrix.tray.AppPreferences appPreferences = new AppPreferences(mContext);
    appPreferences.put("app_state_active", false);
    Boolean backToFront = appPreferences.getBoolean("back_to_foreground", ZMQInstance.backToForeground);
    if (backToFront && !ZMQInstance.inCall) {
      turnScreenOnAndKeyguardOn();
    }
    String eventName = "app_to_background";

    // Créez un objet bundle avec les détails de votre événement
    Bundle eventParams = new Bundle();
    eventParams.putLong("timestamp", System.currentTimeMillis());

    eventParams.putString("workspace", "native");

    // Appelez la méthode setEvent()
    Analytics.setEvent(eventName, eventParams);
    super.onPause();
  }


  @Override
  protected void onRestart() {
    super.onRestart();
  }

  /**
   * Mirrors onPause: BadgeBLEService receives this activity as its context on every resume, and
   * app_state_active is set true.
   */
  @Override
  protected void onResume() {
    Context mContext = getApplicationContext();
    BadgeBLEService.Companion.setContext(this);
    net.grandcentrix.tray.AppPreferences appPreferences = new AppPreferences(mContext);
    Boolean backToFront = appPreferences.getBoolean("back_to_foreground", ZMQInstance.backToForeground);
    appPreferences.put("app_state_active", true);
    // The activity is shown over the lock screen only while a call is active, as marked by
    // onCallScreen.
    if (backToFront && ZMQInstance.inCall) {
      turnScreenOnAndKeyguardOff();
    }

       String eventName = "app_to_foreground";

    // Créez un objet bundle avec les détails de votre événement
    Bundle eventParams = new Bundle();
    eventParams.putLong("timestamp", System.currentTimeMillis());

    eventParams.putString("workspace", "native");

    // Appelez la méthode setEvent()
    Analytics.setEvent(eventName, eventParams);

    // Permission prompting runs after super.onResume, so the activity is fully resumed when a
    // system dialog or settings page opens.
    super.onResume();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        int perm = ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS);
        Log.w("Client", "POST_NOTIF checkSelfPermission=" + perm);

        // Example: on the first resume on API 33+, notAsked is false, so the request is launched.
        // If the user grants, the callback sets the flag and calls
        // requestIgnoreBatteryOptimizationsIfNeeded. After a denial with no rationale, the first
        // resume of a later launch opens settings. The return keeps the battery prompt from
        // stacking on the permission dialog.
        if (perm != PackageManager.PERMISSION_GRANTED) {
          if (notifPrompted) return;
          notifPrompted = true;
          String perm33 = android.Manifest.permission.POST_NOTIFICATIONS;
          boolean rationale = shouldShowRequestPermissionRationale(perm33);

          if (wasNotifAsked() && !rationale) {
            Log.w("Client", "POST_NOTIF denied permanently -> open settings");
            openAppNotificationSettings();
          } else {
            Log.w("Client", "POST_NOTIF requesting…");
            requestPermissionLauncher.launch(perm33);
          }
          // ⚠️ important: ne pas lancer OEM/battery ici tant que la réponse n’est pas connue
          return;
        } else {
          Log.w("Client", "POST_NOTIF already granted");
        }

        // ✅ déjà granted => on enchaîne battery
        requestIgnoreBatteryOptimizationsIfNeeded();
      } else {
        // Below API 33 there is no notification grant to wait for, so the battery prompt is
        // requested directly.
        requestIgnoreBatteryOptimizationsIfNeeded();
      }
    }
    @Override
    protected void onStart() {
      super.onStart();
    }

  @Override
  protected void
  onDestroy() {
    if (wakeLock.isHeld()) wakeLock.release();
    if (BMAudioManager.mListener == onEventListenerInstance) BMAudioManager.mListener = null;
    super.onDestroy();
  }

  /**
   * Call events reach the activity through this listener. inCall is set here and read by onResume
   * and onPause, so the lock-screen behaviour follows the call state across lifecycle changes.
   */
  public BMAudioManager.onEventListener onEventListenerInstance = new BMAudioManager.onEventListener() {
    public void onCallScreen() {
      ZMQInstance.inCall = true;
      // A call start also checks the notification permission, which may open a dialog or settings
      // while the call screen is shown.
      ensureNotificationPermissionForIncomingCall();
      Context mContext = getApplicationContext();
      net.grandcentrix.tray.AppPreferences appPreferences = new AppPreferences(mContext);
      Boolean backToFront = appPreferences.getBoolean("back_to_foreground", ZMQInstance.backToForeground);
      if (backToFront)
        turnScreenOnAndKeyguardOff();

    }
    // Clears inCall first, so a later onPause hides the activity from the lock screen again.
    public void offCallScreen() {
      ZMQInstance.inCall = false;
      Context mContext = getApplicationContext();
      net.grandcentrix.tray.AppPreferences appPreferences = new AppPreferences(mContext);
      Boolean backToFront = appPreferences.getBoolean("back_to_foreground", ZMQInstance.backToForeground);
      if (backToFront)
        turnScreenOnAndKeyguardOn();
    }

    public void onAddStream() {
    }

    public void onRemoveStream() {
    }
  };
  /**
   * Window flags and activity setters must change on the UI thread, and call events may arrive
   * from other threads. runOnUiThread posts the change, or runs it at once when already on that
   * thread. On API 27+ the activity setters are used; earlier versions use window flags plus the
   * wake lock, which is acquired only if not already held.
   */
  private void turnScreenOnAndKeyguardOff() {
    Activity mCurrentActivity = this;
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
          mCurrentActivity.setShowWhenLocked(true);
          mCurrentActivity.setTurnScreenOn(true);
        } else {
          try {
            Window window = mCurrentActivity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
            if (!wakeLock.isHeld())
              wakeLock.acquire();
          } catch (Exception ex) {
          }
        }
      }
    });
  }
/**
 * Reverses turnScreenOnAndKeyguardOff. The wake lock is released only when held, because releasing
 * an unheld reference-counted lock throws.
 */
private void turnScreenOnAndKeyguardOn() {
    Activity mCurrentActivity = this;
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
          mCurrentActivity.setShowWhenLocked(false);
          mCurrentActivity.setTurnScreenOn(false);
        } else {
          try {
            Window window = mCurrentActivity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            window.clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
            if (wakeLock.isHeld())
              wakeLock.release();
          } catch (Exception ex) {
          }
        }
      }
    });
  }
}
