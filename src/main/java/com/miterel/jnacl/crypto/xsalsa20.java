/*
 * Implements XSalsa20: hsalsa20 derives a 32-byte subkey from the key, the nonce and the sigma
 * constant. salsa20 then runs with that subkey, reading the nonce from offset 16, so n must hold
 * 24 bytes.
 */
package com.miterel.jnacl.crypto;

import com.neilalexander.jnacl.crypto.hsalsa20;
import com.neilalexander.jnacl.crypto.salsa20;

/**
 * XSalsa20 encryption implementation using a 24 byte nonce.
 */
public class xsalsa20 {

    public static final byte[] sigma = {(byte) 'e', (byte) 'x', (byte) 'p', (byte) 'a', (byte) 'n',
            (byte) 'd', (byte) ' ', (byte) '3', (byte) '2', (byte) '-', (byte) 'b', (byte) 'y',
            (byte) 't', (byte) 'e', (byte) ' ', (byte) 'k'};


    public static int crypto_stream(byte[] c, int d,
                                    byte[] n,
                                    byte[] k) {
        byte[] subkey = new byte[32];

        hsalsa20.crypto_core(subkey, n, k, sigma);
        return salsa20.crypto_stream(c, d, n, 16, subkey);
    }

    public static int crypto_stream_xor(byte[] c, byte[] m, long b,
                                        byte[] n,
                                        byte[] k) {
        byte[] subkey = new byte[32];

        hsalsa20.crypto_core(subkey, n, k, sigma);
        // The long length is narrowed to int, so it must fit in an int.
        return salsa20.crypto_stream_xor(c, m, (int)b, n, 16, subkey);
    }
}
