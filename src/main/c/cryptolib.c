/* cryptolib: the native key piece of CryptoHelper, the first 12 of the 32 key bytes. */
#include <jni.h>

static const jbyte KEY_PIECE[12] = {
    0x23, (jbyte) 0xbb, (jbyte) 0x9c, 0x1b, 0x61, (jbyte) 0xfe,
    0x32, 0x3d, (jbyte) 0x8b, (jbyte) 0xd0, (jbyte) 0xd6, 0x6c
};

JNIEXPORT jbyteArray JNICALL
Java_com_calreria_siren_free_CryptoHelper_getKeyNative(JNIEnv *env, jclass clazz) {
    jbyteArray out = (*env)->NewByteArray(env, sizeof(KEY_PIECE));
    if (out != NULL) (*env)->SetByteArrayRegion(env, out, 0, sizeof(KEY_PIECE), KEY_PIECE);
    return out;
}
