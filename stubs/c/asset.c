/*
 * Stand-in for the native library "asset" (a binary that is not in these sources).
 * AssetService.asset() writes one log line through android.util.Log so that a run shows it ran.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_jp_valdefen_libs_AssetService_asset(JNIEnv *env, jobject self)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "libasset"),
                                (*env)->NewStringUTF(env, "asset() ran"));
}
