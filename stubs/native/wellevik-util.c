/*
 * Stand-in for libwellevik-util, the native half of com.wellevik.lib.util.NativeUtil, which is
 * not served anywhere. It gives the functions the library calls (GenKey, Encrypt, Decrypt,
 * EncryptB64FX) with a keyed cipher of its own:
 *
 *   key        16 bytes mixed from the seed bytes, once more for each count
 *   Encrypt    [length + 2 as little-endian int32] 0x3C 0x5E [input XOR key stream]
 *   Decrypt    checks that frame and returns the input; NULL for anything else
 *   EncryptB64FX  Base64 of Encrypt (the same output for the same input)
 *
 * The key stream is xorshift32 seeded from the key, so Encrypt and Decrypt undo each other. The
 * push stand-in server uses the same library through NativeUtil.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define KEY_LEN 16
#define HDR_LEN 6

static void mix_key(const unsigned char *seed, int len, int count, unsigned char *key)
{
    uint32_t h = 2166136261u;
    int round, i;
    for (i = 0; i < KEY_LEN; i++) key[i] = (unsigned char)(0x5A ^ i);
    for (round = 0; round <= count; round++) {
        for (i = 0; i < len; i++) { h ^= seed[i]; h *= 16777619u; }
        for (i = 0; i < KEY_LEN; i++) { h ^= key[i] + round; h *= 16777619u; key[i] = (unsigned char)(h >> 24); }
    }
}

static void crypt_stream(const unsigned char *key, int key_len, const unsigned char *in, unsigned char *out, int len)
{
    uint32_t s = 0x9E3779B9u;
    int i;
    for (i = 0; i < key_len; i++) s = (s ^ key[i]) * 16777619u;
    if (s == 0) s = 1;
    for (i = 0; i < len; i++) {
        s ^= s << 13; s ^= s >> 17; s ^= s << 5;
        out[i] = in[i] ^ (unsigned char)(s >> 11);
    }
}

static jbyteArray to_array(JNIEnv *env, const unsigned char *data, int len)
{
    jbyteArray array = (*env)->NewByteArray(env, len);
    if (array != NULL) (*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *)data);
    return array;
}

/* frame and encrypt; the caller frees the result, whose size is len + HDR_LEN */
static unsigned char *encrypt_frame(JNIEnv *env, jbyteArray key, jbyteArray input, jint length)
{
    jsize key_len = (*env)->GetArrayLength(env, key);
    jbyte *k = (*env)->GetByteArrayElements(env, key, NULL);
    jbyte *in = (*env)->GetByteArrayElements(env, input, NULL);
    unsigned char *out = malloc(length + HDR_LEN);
    uint32_t body = (uint32_t)length + 2;
    out[0] = body & 0xff; out[1] = (body >> 8) & 0xff; out[2] = (body >> 16) & 0xff; out[3] = body >> 24;
    out[4] = 0x3C; out[5] = 0x5E;
    crypt_stream((unsigned char *)k, key_len, (unsigned char *)in, out + HDR_LEN, length);
    (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_wellevik_lib_util_NativeUtil_GenKey(JNIEnv *env, jclass cls, jbyteArray seeds, jint length, jint count)
{
    unsigned char key[KEY_LEN];
    jbyte *s;
    if (seeds == NULL || length < 0 || length > (*env)->GetArrayLength(env, seeds)) return NULL;
    s = (*env)->GetByteArrayElements(env, seeds, NULL);
    mix_key((unsigned char *)s, length, count, key);
    (*env)->ReleaseByteArrayElements(env, seeds, s, JNI_ABORT);
    return to_array(env, key, KEY_LEN);
}

JNIEXPORT jbyteArray JNICALL Java_com_wellevik_lib_util_NativeUtil_Encrypt(JNIEnv *env, jclass cls, jbyteArray key, jbyteArray input, jint length)
{
    unsigned char *out;
    jbyteArray result;
    if (key == NULL || input == NULL || length < 0 || length > (*env)->GetArrayLength(env, input)) return NULL;
    out = encrypt_frame(env, key, input, length);
    result = to_array(env, out, length + HDR_LEN);
    free(out);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_wellevik_lib_util_NativeUtil_Decrypt(JNIEnv *env, jclass cls, jbyteArray key, jbyteArray input, jint length)
{
    jbyte *k, *in;
    unsigned char *out;
    jbyteArray result = NULL;
    uint32_t body;
    if (key == NULL || input == NULL || length < HDR_LEN || length > (*env)->GetArrayLength(env, input)) return NULL;
    in = (*env)->GetByteArrayElements(env, input, NULL);
    body = (unsigned char)in[0] | (unsigned char)in[1] << 8 | (unsigned char)in[2] << 16 | (uint32_t)(unsigned char)in[3] << 24;
    if (body == (uint32_t)length - 4 && in[4] == 0x3C && in[5] == 0x5E) {
        k = (*env)->GetByteArrayElements(env, key, NULL);
        out = malloc(length - HDR_LEN + 1);
        crypt_stream((unsigned char *)k, (*env)->GetArrayLength(env, key), (unsigned char *)in + HDR_LEN, out, length - HDR_LEN);
        result = to_array(env, out, length - HDR_LEN);
        free(out);
        (*env)->ReleaseByteArrayElements(env, key, k, JNI_ABORT);
    }
    (*env)->ReleaseByteArrayElements(env, input, in, JNI_ABORT);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_wellevik_lib_util_NativeUtil_EncryptB64FX(JNIEnv *env, jclass cls, jbyteArray key, jbyteArray input, jint length)
{
    static const char table[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    unsigned char *data;
    char *text;
    int n, i, j = 0;
    jstring result;
    if (key == NULL || input == NULL || length < 0 || length > (*env)->GetArrayLength(env, input)) return NULL;
    data = encrypt_frame(env, key, input, length);
    n = length + HDR_LEN;
    text = malloc((n + 2) / 3 * 4 + 1);
    for (i = 0; i < n; i += 3) {
        uint32_t v = data[i] << 16 | (i + 1 < n ? data[i + 1] << 8 : 0) | (i + 2 < n ? data[i + 2] : 0);
        text[j++] = table[(v >> 18) & 63];
        text[j++] = table[(v >> 12) & 63];
        text[j++] = i + 1 < n ? table[(v >> 6) & 63] : '=';
        text[j++] = i + 2 < n ? table[v & 63] : '=';
    }
    text[j] = 0;
    result = (*env)->NewStringUTF(env, text);
    free(text);
    free(data);
    return result;
}
