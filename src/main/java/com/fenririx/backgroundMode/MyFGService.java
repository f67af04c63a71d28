/*
 * Foreground service held while a call push rings, so the process keeps running through the ring
 * acknowledgement. It stops on the STOP_SERVICE action and on the STOP_FOREGROUND_SERVICE
 * broadcast.
 */
package com.fenririx.backgroundMode;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class MyFGService extends Service {
    /**
     * The channel created in onStartCommand and the notification's builder must use this same id.
     */
    private static final String CHANNEL_ID = "portaphone-ring-channel-id";

    /**
     * Lets any part of the app end the service by broadcast; stopForeground(true) also removes the
     * notification.
     */
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopForeground(true);
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter("STOP_FOREGROUND_SERVICE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // NOT_EXPORTED limits the receiver to broadcasts sent from within the app.
            registerReceiver(stopReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stopReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop action returns before startForeground, so no notification is shown for it.
        if (intent != null && "STOP_SERVICE".equals(intent.getAction())) {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from API 26; creating one that already exists is harmless, so each
            // start repeats it.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Ring Channel", NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentText("Incoming call")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .build();
        // A service started with startForegroundService must call startForeground soon, or the
        // system ends the app; the id 2 is nonzero, as startForeground requires.
        startForeground(2, notification);
        // If the system kills the service, it is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not outlive the service.
        unregisterReceiver(stopReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
