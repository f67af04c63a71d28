/*
 * Runs the audio module methods in one ordered sequence and reads the results from Robolectric's
 * AudioManager, the activity's show-when-locked flag and ZMQInstance.inCall. onAddStream switches
 * the audio mode to communication before speaker and earpiece routing is tried. Headset broadcasts
 * turn Bluetooth SCO on and off, and the call screen sets both the lock-screen flag and inCall.
 * onRemoveStream returns the mode to normal, so the ringtone checks at the start and the mode
 * check at the end both expect MODE_NORMAL.
 */
package com.fenririx.portaphone;

import static com.fenririx.portaphone.AppHarness.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.fenririx.backgroundMode.ZMQInstance;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Ringtones, call audio routing, the Bluetooth headset and the call screen over the lock screen. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
  @Test
  public void ringsRoutesAndShowsTheCallScreen() throws Exception {
    try (AppHarness harness = new AppHarness().launch()) {
      AudioManager audio = (AudioManager) harness.app.getSystemService(Context.AUDIO_SERVICE);
      // Robolectric's RingtoneManager gives no ringtone, so ringing leaves the mode alone here.
      assertEquals(Arrays.asList(null, true), harness.answer("startRingtone"));
      assertEquals(Arrays.asList(null, true), harness.answer("tryRingtone", 1));
      assertEquals(Arrays.asList(null, true), harness.answer("stopRingtone"));
      assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

      harness.call("onAddStream");
      assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
      harness.answer("speaker");
      assertTrue(audio.isSpeakerphoneOn());
      harness.answer("earpiece");
      assertFalse(audio.isSpeakerphoneOn());

      // A connected headset takes the call audio; the speaker does not take it back unforced.
      harness.app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
          .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
      // SCO is polled with until because the broadcast is handled only once the main looper runs.
      AppHarness.until(audio::isBluetoothScoOn);
      harness.answer("speaker");
      assertFalse(audio.isSpeakerphoneOn());
      harness.app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
          .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
      AppHarness.until(() -> !audio.isBluetoothScoOn());

      harness.call("onCallScreen");
      // inCall and the lock-screen flag change only after the main looper runs, so both are
      // awaited.
      AppHarness.until(() -> ZMQInstance.inCall);
      assertTrue(shadowOf(harness.activity.get()).getShowWhenLocked());
      harness.call("offCallScreen");
      AppHarness.until(() -> !shadowOf(harness.activity.get()).getShowWhenLocked());
      assertFalse(ZMQInstance.inCall);
      harness.call("onRemoveStream");
      assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

      // A new melody is stored and taken by the next ring.
      harness.answer("configure", map("melody", 2), false);
      assertEquals(2, harness.preferences.getInt("melody", 0));
    }
  }
}
