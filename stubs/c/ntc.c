/*
 * Stand-in for the native library "ntc" (a binary that is not in these sources).
 * NtcIntentService.ntc() writes one log line through android.util.Log so that a run shows it ran.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_jp_valdefen_libs_NtcIntentService_ntc(JNIEnv *env, jobject self)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "libntc"),
                                (*env)->NewStringUTF(env, "ntc() ran"));
}
