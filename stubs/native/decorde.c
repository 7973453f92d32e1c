/*
 * STAND-IN for the maker's native decoder library "Decorde" (DecodeManager.stringFromJNI), which
 * cannot be had here. It reads the square grayscale image (side = sqrt(length)) as a QR symbol
 * through com.zbar.lib.ZbarManager and returns its text, or null. The maker's tuning values
 * (flag, mode, maxsize, width) are not used.
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_com_ixletra_lib_DecodeManager_stringFromJNI(
        JNIEnv *env, jobject self, jint flag, jint mode, jint maxsize, jint width, jbyteArray image)
{
    if (image == NULL) {
        return NULL;
    }
    jsize length = (*env)->GetArrayLength(env, image);
    jint side = 0;
    while ((jlong) (side + 1) * (side + 1) <= length) {
        side++;
    }
    jclass zbarClass = (*env)->FindClass(env, "com/zbar/lib/ZbarManager");
    if (zbarClass == NULL) {
        return NULL;
    }
    jmethodID init = (*env)->GetMethodID(env, zbarClass, "<init>", "()V");
    jmethodID decode = (*env)->GetMethodID(env, zbarClass, "decode", "([BIIZIIII)Ljava/lang/String;");
    jobject zbar = (*env)->NewObject(env, zbarClass, init);
    if (zbar == NULL) {
        return NULL;
    }
    return (jstring) (*env)->CallObjectMethod(env, zbar, decode, image, side, side, JNI_FALSE, 0, 0, side, side);
}
