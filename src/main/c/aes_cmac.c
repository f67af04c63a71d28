/*
 * The native AES_CMAC library behind BridgeAESCMAC: AES-128 (FIPS 197) and AES-CMAC (RFC 4493).
 * Every byte crosses JNI as a short holding 0..255, as the Kotlin side declares ShortArray.
 */
#include <jni.h>
#include <string.h>
#include <stdlib.h>

static const unsigned char sbox[256] = {
  0x63,0x7c,0x77,0x7b,0xf2,0x6b,0x6f,0xc5,0x30,0x01,0x67,0x2b,0xfe,0xd7,0xab,0x76,
  0xca,0x82,0xc9,0x7d,0xfa,0x59,0x47,0xf0,0xad,0xd4,0xa2,0xaf,0x9c,0xa4,0x72,0xc0,
  0xb7,0xfd,0x93,0x26,0x36,0x3f,0xf7,0xcc,0x34,0xa5,0xe5,0xf1,0x71,0xd8,0x31,0x15,
  0x04,0xc7,0x23,0xc3,0x18,0x96,0x05,0x9a,0x07,0x12,0x80,0xe2,0xeb,0x27,0xb2,0x75,
  0x09,0x83,0x2c,0x1a,0x1b,0x6e,0x5a,0xa0,0x52,0x3b,0xd6,0xb3,0x29,0xe3,0x2f,0x84,
  0x53,0xd1,0x00,0xed,0x20,0xfc,0xb1,0x5b,0x6a,0xcb,0xbe,0x39,0x4a,0x4c,0x58,0xcf,
  0xd0,0xef,0xaa,0xfb,0x43,0x4d,0x33,0x85,0x45,0xf9,0x02,0x7f,0x50,0x3c,0x9f,0xa8,
  0x51,0xa3,0x40,0x8f,0x92,0x9d,0x38,0xf5,0xbc,0xb6,0xda,0x21,0x10,0xff,0xf3,0xd2,
  0xcd,0x0c,0x13,0xec,0x5f,0x97,0x44,0x17,0xc4,0xa7,0x7e,0x3d,0x64,0x5d,0x19,0x73,
  0x60,0x81,0x4f,0xdc,0x22,0x2a,0x90,0x88,0x46,0xee,0xb8,0x14,0xde,0x5e,0x0b,0xdb,
  0xe0,0x32,0x3a,0x0a,0x49,0x06,0x24,0x5c,0xc2,0xd3,0xac,0x62,0x91,0x95,0xe4,0x79,
  0xe7,0xc8,0x37,0x6d,0x8d,0xd5,0x4e,0xa9,0x6c,0x56,0xf4,0xea,0x65,0x7a,0xae,0x08,
  0xba,0x78,0x25,0x2e,0x1c,0xa6,0xb4,0xc6,0xe8,0xdd,0x74,0x1f,0x4b,0xbd,0x8b,0x8a,
  0x70,0x3e,0xb5,0x66,0x48,0x03,0xf6,0x0e,0x61,0x35,0x57,0xb9,0x86,0xc1,0x1d,0x9e,
  0xe1,0xf8,0x98,0x11,0x69,0xd9,0x8e,0x94,0x9b,0x1e,0x87,0xe9,0xce,0x55,0x28,0xdf,
  0x8c,0xa1,0x89,0x0d,0xbf,0xe6,0x42,0x68,0x41,0x99,0x2d,0x0f,0xb0,0x54,0xbb,0x16
};

static unsigned char xtime(unsigned char b) { return (unsigned char)((b << 1) ^ ((b & 0x80) ? 0x1b : 0)); }

static void key_schedule(const unsigned char key[16], unsigned char w[176]) {
  unsigned char rcon = 1;
  memcpy(w, key, 16);
  for (int i = 16; i < 176; i += 4) {
    unsigned char t[4] = { w[i - 4], w[i - 3], w[i - 2], w[i - 1] };
    if (i % 16 == 0) {
      unsigned char f = t[0];
      t[0] = sbox[t[1]] ^ rcon; t[1] = sbox[t[2]]; t[2] = sbox[t[3]]; t[3] = sbox[f];
      rcon = xtime(rcon);
    }
    for (int j = 0; j < 4; j++) w[i + j] = w[i - 16 + j] ^ t[j];
  }
}

static void encrypt_block(const unsigned char w[176], const unsigned char in[16], unsigned char out[16]) {
  unsigned char s[16], t[16];
  for (int i = 0; i < 16; i++) s[i] = in[i] ^ w[i];
  for (int round = 1; round <= 10; round++) {
    for (int i = 0; i < 16; i++) t[i] = sbox[s[(i + 4 * (i % 4)) % 16]];  /* SubBytes + ShiftRows */
    if (round < 10) {
      for (int c = 0; c < 4; c++) {                                       /* MixColumns */
        unsigned char *a = t + 4 * c, x = a[0] ^ a[1] ^ a[2] ^ a[3], a0 = a[0];
        a[0] ^= x ^ xtime(a[0] ^ a[1]);
        a[1] ^= x ^ xtime(a[1] ^ a[2]);
        a[2] ^= x ^ xtime(a[2] ^ a[3]);
        a[3] ^= x ^ xtime(a[3] ^ a0);
      }
    }
    for (int i = 0; i < 16; i++) s[i] = t[i] ^ w[16 * round + i];
  }
  memcpy(out, s, 16);
}

static void subkey(unsigned char k[16]) {
  unsigned char carry = k[0] & 0x80;
  for (int i = 0; i < 15; i++) k[i] = (unsigned char)((k[i] << 1) | (k[i + 1] >> 7));
  k[15] = (unsigned char)(k[15] << 1);
  if (carry) k[15] ^= 0x87;
}

static void cmac(const unsigned char w[176], const unsigned char *m, size_t len, unsigned char mac[16]) {
  unsigned char k[16] = {0}, x[16] = {0}, last[16] = {0};
  encrypt_block(w, k, k);
  subkey(k);                                   /* K1 */
  size_t n = len == 0 ? 1 : (len + 15) / 16;
  int complete = len != 0 && len % 16 == 0;
  if (complete) {
    memcpy(last, m + 16 * (n - 1), 16);
  } else {
    subkey(k);                                 /* K2 */
    size_t rest = len - 16 * (n - 1);
    memcpy(last, m + 16 * (n - 1), rest);
    last[rest] = 0x80;
  }
  for (int i = 0; i < 16; i++) last[i] ^= k[i];
  for (size_t b = 0; b + 1 < n; b++) {
    for (int i = 0; i < 16; i++) x[i] ^= m[16 * b + i];
    encrypt_block(w, x, x);
  }
  for (int i = 0; i < 16; i++) x[i] ^= last[i];
  encrypt_block(w, x, mac);
}

static unsigned char *to_bytes(JNIEnv *env, jshortArray array, jsize *len) {
  *len = array ? (*env)->GetArrayLength(env, array) : 0;
  unsigned char *bytes = malloc(*len + 1);
  jshort *values = array ? (*env)->GetShortArrayElements(env, array, NULL) : NULL;
  for (jsize i = 0; i < *len; i++) bytes[i] = (unsigned char)(values[i] & 0xff);
  if (values) (*env)->ReleaseShortArrayElements(env, array, values, JNI_ABORT);
  return bytes;
}

static jshortArray to_shorts(JNIEnv *env, const unsigned char *bytes, jsize len) {
  jshort values[176];
  for (jsize i = 0; i < len; i++) values[i] = bytes[i];
  jshortArray array = (*env)->NewShortArray(env, len);
  (*env)->SetShortArrayRegion(env, array, 0, len, values);
  return array;
}

JNIEXPORT jshortArray JNICALL
Java_com_fenririx_backgroundMode_mainlibre_BridgeAESCMAC_aeskeyschedule128(JNIEnv *env, jobject self, jshortArray key, jshortArray out) {
  jsize len;
  unsigned char *k = to_bytes(env, key, &len), w[176], padded[16] = {0};
  memcpy(padded, k, len < 16 ? len : 16);
  free(k);
  key_schedule(padded, w);
  jshortArray schedule = to_shorts(env, w, 176);
  if (out && (*env)->GetArrayLength(env, out) >= 176) {
    jshort values[176];
    for (int i = 0; i < 176; i++) values[i] = w[i];
    (*env)->SetShortArrayRegion(env, out, 0, 176, values);
  }
  return schedule;
}

JNIEXPORT jshortArray JNICALL
Java_com_fenririx_backgroundMode_mainlibre_BridgeAESCMAC_aescmac(JNIEnv *env, jobject self, jshortArray message, jshortArray key, jshortArray schedule) {
  jsize mlen, klen, slen;
  unsigned char *m = to_bytes(env, message, &mlen), *k = to_bytes(env, key, &klen), *s = to_bytes(env, schedule, &slen);
  unsigned char w[176], mac[16], padded[16] = {0};
  if (slen >= 176) {
    memcpy(w, s, 176);
  } else {
    memcpy(padded, k, klen < 16 ? klen : 16);
    key_schedule(padded, w);
  }
  cmac(w, m, (size_t) mlen, mac);
  free(m); free(k); free(s);
  return to_shorts(env, mac, 16);
}
