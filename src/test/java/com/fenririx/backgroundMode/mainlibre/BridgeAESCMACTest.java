/*
 * Checks BridgeAESCMAC's AES-128 key expansion and CMAC against fixed vectors. Bytes move as short
 * arrays holding 0..255 parsed from hex. mac(length) expands the key into a 176-entry schedule,
 * then signs the first length bytes of a 64-byte message, passing both the key and the schedule.
 */
package com.fenririx.backgroundMode.mainlibre;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** AES-CMAC through the native library against the examples of RFC 4493. */
public class BridgeAESCMACTest {
  private static final String KEY = "2b7e151628aed2a6abf7158809cf4f3c";
  private static final String MESSAGE = "6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e51"
      + "30c81c46a35ce411e5fbc1191a0a52eff69f2445df4f9b17ad2b417be66c3710";

  /**
   * Each pair of hex digits becomes one short, e.g. "0aff" gives {10, 255}; an odd trailing digit
   * is dropped by the integer division.
   */
  static short[] shorts(String hex) {
    short[] values = new short[hex.length() / 2];
    for (int i = 0; i < values.length; i++) values[i] = (short) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    return values;
  }

  private static short[] mac(int length) {
    BridgeAESCMAC bridge = new BridgeAESCMAC();
    // 176 = 11 round keys of 16 bytes for AES-128's ten rounds.
    short[] schedule = new short[176];
    bridge.aeskeyschedule128(shorts(KEY), schedule);
    // MESSAGE has 128 hex digits, so length counts bytes up to 64, and mac(0) signs the empty
    // message.
    return bridge.aescmac(shorts(MESSAGE.substring(0, 2 * length)), shorts(KEY), schedule);
  }

  @Test
  public void keyScheduleEndsWithTheLastRoundKeyOfFips197() {
    short[] schedule = new BridgeAESCMAC().aeskeyschedule128(shorts(KEY), new short[176]);
    assertEquals(176, schedule.length);
    short[] last = new short[16];
    // Offset 160 = 10 × 16 is where the tenth round key starts.
    System.arraycopy(schedule, 160, last, 0, 16);
    assertArrayEquals(shorts("d014f9a8c9ee2589e13f0cc8b6630ca6"), last);
  }

  @Test
  public void macsOfRfc4493Examples() {
    assertArrayEquals(shorts("bb1d6929e95937287fa37d129b756746"), mac(0));
    assertArrayEquals(shorts("070a16b46b4d4144f79bdd9dd04a287c"), mac(16));
    assertArrayEquals(shorts("dfa66747de9ae63030ca32611497c827"), mac(40));
    assertArrayEquals(shorts("51f0bebf7e3b9d92fc49741779363cfe"), mac(64));
  }
}
