/*
 * Seals a short text with XSalsa20-Poly1305 under a fixed key and nonce, opens it back, and checks
 * that a one-bit change to the box makes opening fail. The fixed counting bytes keep every run the
 * same.
 */
package com.miterel.jnacl.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/** The secret box seals and opens a message, and refuses a box that was changed. */
public class xsalsa20poly1305Test {
  private final byte[] key = new byte[32];
  private final byte[] nonce = new byte[24];

  private byte[] seal(byte[] padded) {
    byte[] box = new byte[padded.length];
    assertEquals(0, xsalsa20poly1305.crypto_secretbox(box, padded, padded.length, nonce, key));
    return box;
  }

  @Test
  public void sealsOpensAndRefusesAChangedBox() {
    for (int i = 0; i < 32; i++) key[i] = (byte) i;
    for (int i = 0; i < 24; i++) nonce[i] = (byte) (100 + i);
    byte[] text = "open the door".getBytes(StandardCharsets.UTF_8);
    // NaCl's secretbox API needs 32 zero bytes before the message, so 13 text bytes become a
    // 45-byte buffer and box.
    byte[] padded = new byte[32 + text.length];
    System.arraycopy(text, 0, padded, 32, text.length);

    byte[] box = seal(padded);
    byte[] opened = new byte[box.length];
    assertEquals(0, xsalsa20poly1305.crypto_secretbox_open(opened, box, box.length, nonce, key));
    assertArrayEquals(padded, opened);
    // The bytes after the 32-byte prefix must not be the plain text, showing that sealing
    // encrypted it.
    assertEquals(false, Arrays.equals(Arrays.copyOfRange(box, 32, box.length), text));

    // Flipping the low bit of the last byte breaks the Poly1305 tag, so opening returns -1.
    box[box.length - 1] ^= 1;
    assertEquals(-1, xsalsa20poly1305.crypto_secretbox_open(new byte[box.length], box, box.length, nonce, key));
  }
}
