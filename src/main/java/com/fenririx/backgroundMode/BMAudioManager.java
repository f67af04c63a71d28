/*
 * Call audio for the module and MainActivity. The ringtone is the entry of the device's ringtone
 * list at position ZMQInstance.melody (the default ringtone when there is none), looping while it
 * rings; tryRingtone previews one entry for a few seconds. Streams switch the audio mode to
 * communication and back, speaker and earpiece route the call audio, and while a Bluetooth headset
 * is connected (initializeBT) the call audio goes to it over SCO. Call-screen and stream events
 * are forwarded to mListener when one is set.
 */
package com.fenririx.backgroundMode;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public class BMAudioManager {
    /**
     * A single static slot: assigning a new listener replaces the previous one, and events raised
     * while it is null are dropped.
     */
    public static onEventListener mListener;

    public interface onEventListener {
        void onCallScreen();
        void offCallScreen();
        void onAddStream();
        void onRemoveStream();
    }

    /**
     * How long a preview from tryRingtone plays before its scheduled stop, in milliseconds: 3000
     * is three seconds.
     */
    private static final long PREVIEW_MS = 3000;

    private static Ringtone ringtone;
    /**
     * Kept apart from ringtone so that starting or stopping a preview never touches the call
     * ringtone.
     */
    private static Ringtone preview;
    /**
     * Set by initializeBT and cleared by uninitializeBT; while it is null the receiver counts as
     * unregistered.
     */
    private static Context btContext;
    /**
     * Last headset state from the broadcast; route and onAddStream read it to choose between SCO
     * and the speaker or earpiece.
     */
    private static boolean bluetoothHeadset = false;

    private static final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the state extra reads as disconnected, so it turns SCO off
            // rather than on.
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            bluetoothHeadset = state == BluetoothProfile.STATE_CONNECTED;
            routeBluetooth(context, bluetoothHeadset);
        }
    };

    private static AudioManager audio(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    private static void routeBluetooth(Context context, boolean on) {
        AudioManager audioManager = audio(context);
        if (on) {
            audioManager.startBluetoothSco();
        } else {
            audioManager.stopBluetoothSco();
        }
        // The SCO flag follows the same value as the link, so a start pairs with true and a stop
        // with false.
        audioManager.setBluetoothScoOn(on);
    }

    public static void initializeBT(Context context) {
        // The application context keeps the registration alive after the caller that asked for it
        // is gone.
        btContext = context.getApplicationContext();
        IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        // From API 33 this overload takes an export flag; EXPORTED lets the headset broadcast,
        // which comes from outside the app, reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            btContext.registerReceiver(headsetReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            btContext.registerReceiver(headsetReceiver, filter);
        }
    }

    public static void uninitializeBT() {
        // Without a prior initializeBT, unregisterReceiver would throw IllegalArgumentException,
        // so an unpaired or repeated call returns here.
        if (btContext == null) return;
        btContext.unregisterReceiver(headsetReceiver);
        if (bluetoothHeadset) routeBluetooth(btContext, false);
        bluetoothHeadset = false;
        btContext = null;
    }

    static Uri ringtoneUri(Context context, int index) {
        RingtoneManager manager = new RingtoneManager(context);
        manager.setType(RingtoneManager.TYPE_RINGTONE);
        Cursor cursor = manager.getCursor();
        Uri uri = null;
        // With five ringtones, index 2 picks the third entry while 5 or -1 fall through; those
        // cases and a null entry all resolve to the default ringtone URI.
        if (cursor != null && index >= 0 && index < cursor.getCount()) {
            uri = manager.getRingtoneUri(index);
        }
        return uri != null ? uri : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    }

    public static synchronized void updateRingtone(Context context) {
        // Remembers whether the old ringtone was sounding, so a melody change mid-ring restarts
        // with the new one while an idle change stays silent. startRingtone calls back here only
        // when ringtone is null, and then ringing is false, so the two never loop.
        boolean ringing = ringtone != null && ringtone.isPlaying();
        if (ringtone != null) ringtone.stop();
        ringtone = RingtoneManager.getRingtone(context, ringtoneUri(context, ZMQInstance.melody));
        if (ringing) startRingtone(context);
    }

    public static synchronized void startRingtone(Context context) {
        if (ringtone == null) updateRingtone(context);
        // A null ringtone or one already playing returns before the mode change, so repeated calls
        // do not restart it.
        if (ringtone == null || ringtone.isPlaying()) return;
        audio(context).setMode(AudioManager.MODE_RINGTONE);
        // setLooping exists from API 28; on older devices the ringtone plays once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ringtone.setLooping(true);
        ringtone.play();
    }

    public static synchronized void stopRingtone(Context context) {
        if (ringtone != null) ringtone.stop();
        // Only the ringtone mode is reset, so a mode that another step has set is left as it is.
        if (audio(context).getMode() == AudioManager.MODE_RINGTONE) audio(context).setMode(AudioManager.MODE_NORMAL);
    }

    public static synchronized void tryRingtone(Context context, Integer index) {
        if (preview != null) preview.stop();
        final Ringtone current = RingtoneManager.getRingtone(context, ringtoneUri(context, index));
        preview = current;
        if (current == null) return;
        current.play();
        // The timer stops the captured instance rather than the field, so it never cuts short a
        // newer preview started within the three seconds.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                current.stop();
            }
        }, PREVIEW_MS);
    }

    public static void onAddStream(Context context) {
        // The ringtone and its mode go first, so the communication mode set next is not reset by
        // stopRingtone.
        stopRingtone(context);
        audio(context).setMode(AudioManager.MODE_IN_COMMUNICATION);
        // A headset already connected when the stream arrives takes the call audio at once.
        if (bluetoothHeadset) routeBluetooth(context, true);
        if (mListener != null) mListener.onAddStream();
    }

    public static void onRemoveStream(Context context) {
        AudioManager audioManager = audio(context);
        // The speaker flag stays set in AudioManager across calls, so it is cleared here before
        // the mode returns to normal.
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        if (mListener != null) mListener.onRemoveStream();
    }

    public static void onCallScreen(Context context) {
        if (mListener != null) mListener.onCallScreen();
    }

    public static void offCallScreen(Context context) {
        if (mListener != null) mListener.offCallScreen();
    }

    /**
     * Routes call audio to the loudspeaker; while a Bluetooth headset carries the call, only a
     * forced request takes the audio away from it.
     */
    public static void speaker(Context context, boolean force) {
        route(context, true, force);
    }

    public static void earpiece(Context context, boolean force) {
        route(context, false, force);
    }

    private static void route(Context context, boolean speakerOn, boolean force) {
        // Example: with a headset connected, speaker(context, false) changes nothing, while
        // speaker(context, true) stops SCO and turns the speaker on; bluetoothHeadset stays true,
        // so the next onAddStream routes the audio back to the headset.
        if (bluetoothHeadset && !force) return;
        if (bluetoothHeadset) routeBluetooth(context, false);
        AudioManager audioManager = audio(context);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(speakerOn);
    }
}
