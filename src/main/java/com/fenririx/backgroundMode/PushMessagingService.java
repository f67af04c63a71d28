/*
 * Entry of call pushes: each push starts MyFGService and runs notificationACK on its own thread
 * with the push data.
 */
package com.fenririx.backgroundMode;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

public class PushMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Context context = getApplicationContext();
        Intent serviceIntent = new Intent(context, MyFGService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
        new Thread(new notificationACK(new HashMap<String, Object>(message.getData()), context)).start();
    }
}
