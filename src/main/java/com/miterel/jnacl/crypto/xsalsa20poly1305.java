/*
 * Builds the XSalsa20-Poly1305 secret box on top of xsalsa20 and poly1305. The first 32 keystream
 * bytes serve as the one-time Poly1305 key, and the rest of the keystream encrypts the message.
 * Both directions use the zero-padded layout: 32 reserved bytes, then the payload.
 */
package com.miterel.jnacl.crypto;

import com.neilalexander.jnacl.crypto.poly1305;

/**
 * XSalsa20-Poly1305 encryption implementation. 
 */
public class xsalsa20poly1305 {

	/**
	 * Encrypts and authenticates a message with the specified secret key.
	 * The first 32 bytes of the message must be zero; the first 16 bytes of
	 * the output are zeroed and the MAC is written to bytes 16 to 31.
	 * 
	 * @param c - output buffer for the box
	 * @param m - zero-padded message
	 * @param d - length of the message
	 * @param n - 24 byte nonce
	 * @param k - secret key
	 * @return -1 if the length is below 32, otherwise 0
	 */
	public static int crypto_secretbox(byte[] c,
			byte[] m, long d,
			byte[] n,
			byte[] k)
	{
		if (d < 32) return -1;
		// Because m starts with 32 zero bytes, c[0..31] receives raw keystream, which is then
		// passed as the Poly1305 key.
		xsalsa20.crypto_stream_xor(c, m, d, n, k);
		// Authenticates the ciphertext c[32..d) and writes the tag into c[16..31].
		poly1305.crypto_onetimeauth(c, 16, c, 32, d - 32, c);
		for (int j = 0; j < 16; ++j) c[j] = 0;
		return 0;
	}

	/**
	 * Verifies and decrypts a box with the specified secret key.
	 * The first 32 bytes of the output are zeroed.
	 * 
	 * @param m - output buffer for the zero-padded message
	 * @param c - box
	 * @param d - length of the box
	 * @param n - 24 byte nonce
	 * @param k - secret key
	 * @return -1 if the length is below 32 or verification fails, otherwise 0
	 */
	public static int crypto_secretbox_open(byte[] m,
			byte[] c, long d,
			byte[] n,
			byte[] k)
	{
		int i;
		if (d < 32) return -1;
		byte[] subkey = new byte[32];
		// Recomputes the same 32-byte one-time key that sealing left in c[0..31].
		xsalsa20.crypto_stream(subkey, 32, n, k);
		// Verification runs before any decryption, so m is never written when the tag fails.
		if (poly1305.crypto_onetimeauth_verify(c, 16, c, 32, (d - 32), subkey) != 0) return -1;
		xsalsa20.crypto_stream_xor(m, c, d, n, k);
		// After decryption, m[0..31] holds keystream mixed with the tag, so it is cleared to
		// restore the zero padding.
		for (i = 0; i < 32; ++i) m[i] = 0;
		return 0;
	}
}
