/*
 * Handles the broadcasts that Alarme.addAlarm schedules. When the intent carries every alarm
 * extra, it reloads the persisted alarm JSON from AppPreferences into the shared static
 * ZMQInstance.alarms, removes the entry keyed by the fired token and hands the result to
 * ReactNativeNBackgroundMode.store_alarms. It then posts a high-priority notification with the
 * alarm title and body that opens the app's launch activity. The notification channel is created
 * at most once per process, through a static flag.
 */
package com.fenririx.backgroundMode;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {

    /**
     * Set at the start of onReceive and read by backToForeground and checkOrCreateChannel, so
     * those must run only after it is assigned.
     */
    private Context context;
    private NotificationManager notificationManager;
    private AppPreferences preferences = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.w("Client", "AlarmReceiver onReceive !!!!!!!!!!!!!!!!!!! " +
            (intent.hasExtra("token") &&
            intent.hasExtra("title")  &&
            intent.hasExtra("body") &&
            intent.hasExtra("position") &&
            intent.hasExtra("timestamp"))
        );

        this.context = context;
        // Requires all six extras. Alarme.addAlarm always sets them, including type.
        if (intent.hasExtra("token") &&
            intent.hasExtra("title")  &&
            intent.hasExtra("body") &&
            intent.hasExtra("position") &&
            intent.hasExtra("type")  &&
            intent.hasExtra("timestamp")) {
            try {
                AppPreferences preferences = new AppPreferences(context); 
                // With the "{}" default, a missing entry parses as an empty object instead of
                // failing.
                String alarms =  preferences.getString("alarms", "{}");
                WritableMap alarmsP = Arguments.createMap();
                alarmsP.putString("alarms", alarms);
                // Replaces the shared in-memory copy with the persisted one, so the removal below
                // starts from the stored state.
                ZMQInstance.alarms = alarms;
                
                JSONObject jsonAlarms = new JSONObject(ZMQInstance.alarms);
                // The stored alarm map is keyed by token. Removing a key that is absent changes
                // nothing.
                jsonAlarms.remove(intent.getStringExtra("token"));
    
                Log.w("Client",
                    "AlarmReceiver onReceive 2 !!!!!!!!!!!!!!!!!!! " +
                        jsonAlarms.toString() +
                        intent.hasExtra("token")
                );
                ReactNativeNBackgroundMode.store_alarms(jsonAlarms, this.context);
                
            } catch (Exception e) {
                // Errors such as malformed stored JSON are only printed; the notification is still
                // shown below.
                e.printStackTrace();
            }                                
        }

        // Show the alarm as a notification.
        final WritableMap params = Arguments.createMap();
        params.putString("title", intent.getStringExtra("title"));
        params.putString("message", intent.getStringExtra("body"));
        backToForeground(params);
    }

    /**
     * Get the Main Activity of application.
     *
     * @param context - Context
     * @return - Main Activity class if found, otherwise null.
     */
    private Class getMainActivityClass(Context context) {
        // Resolves the activity that the launcher would start. This assumes the package declares
        // one, otherwise launchIntent is null.
        String packageName = context.getPackageName();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        String activityClassName = launchIntent.getComponent().getClassName();

        try {
            return Class.forName(activityClassName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Returned only when the class cannot be loaded by name.
        return null;
    }

    /**
     * Static, so the channel is created once per process rather than once per receiver instance.
     */
    private static boolean channelCreated = false;

    private void checkOrCreateChannel() {
        // Channels exist only from API 26, so older devices skip this entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        if (channelCreated) return;

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;

        // The bundle is newly created and empty, so importanceString is null and importance
        // resolves to IMPORTANCE_HIGH.
        Bundle settings = new Bundle();

        // Must match the channel id passed to the NotificationCompat.Builder in backToForeground,
        // or the notification has no channel on API 26+.
        final String id = "portaphone-alarm-channel-id";
        CharSequence name = "Alarm Channel";
        String description = "Alarm Channel";
        String importanceString = settings.getString("importance");

        int importance;
        if (importanceString == null || importanceString.isEmpty()) {
            importance = NotificationManager.IMPORTANCE_HIGH;
        } else {
            switch (importanceString.toLowerCase()) {
              case "default":
                importance = NotificationManager.IMPORTANCE_DEFAULT;
                break;
              case "max":
                importance = NotificationManager.IMPORTANCE_MAX;
                break;
              case "high":
                importance = NotificationManager.IMPORTANCE_HIGH;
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
              case "unspecified":
                importance = NotificationManager.IMPORTANCE_UNSPECIFIED;
                break;
              default:
                importance = NotificationManager.IMPORTANCE_HIGH;
            }
        }

        NotificationChannel mChannel = new NotificationChannel(id, name, importance);
        mChannel.setDescription(description);
        mChannel.enableLights(true);
        mChannel.enableVibration(true);

        notificationManager.createNotificationChannel(mChannel);

        // Set only after a successful create; a null NotificationManager leaves it false so a
        // later call can retry.
        channelCreated = true;
    }


    @SuppressLint("WrongConstant")
    public void backToForeground(final ReadableMap params) {
        // Both keys are required; otherwise no notification is posted.
        if (params.hasKey("title") && params.hasKey("message")) {
            String title = params.getString("title");
            String message = params.getString("message");

            int icon = context.getResources().getIdentifier("ic_notification", "mipmap", context.getPackageName());
            // getIdentifier returns 0 when the app has no mipmap named ic_notification, so the
            // system info icon is used instead.
            if (icon == 0) icon = android.R.drawable.ic_dialog_info;

            // Create Pending Intents.
            Class intentClass = getMainActivityClass(context);
            // Fixed request code combined with FLAG_CANCEL_CURRENT: each new alarm cancels the
            // previous content PendingIntent and replaces it.
            int requestCode = 456;
            Intent notificationIntent = new Intent(context, intentClass);
            PendingIntent contentIntent = PendingIntent.getActivity(
                            context,
                            requestCode,
                            notificationIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            Resources res = context.getResources();
            String packageName = context.getPackageName();

            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(context, "portaphone-alarm-channel-id")
                            .setContentIntent(contentIntent)
                            .setSmallIcon(icon)
                            .setContentTitle(title)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                            .setPriority(NotificationCompat.PRIORITY_HIGH) // used below API 26; the channel importance applies from API 26
                            .setAutoCancel(true);

            // LOLLIPOP is API 21. The call category and launcher large icon are set only from that
            // level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setCategory(NotificationCompat.CATEGORY_CALL);
                String largeIconName = "ic_launcher";
                int largeIconResId = res.getIdentifier(largeIconName, "mipmap", packageName);
                Bitmap largeIconBitmap = BitmapFactory.decodeResource(res, largeIconResId);
                builder.setLargeIcon(largeIconBitmap);
            }
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Must run before notify, so that on API 26+ the channel referenced by the builder
            // exists.
            checkOrCreateChannel();

            // A constant id means each alarm replaces the alarm notification already shown rather
            // than adding another.
            final int notificationID = 1;

            Notification notification = builder.build();
            notificationManager.notify(notificationID, notification);
        }
    }
}
