/* Stand-in for the game's native script loader (libUnityDllEncrypt.so), which is not rebuilt here.
 * SetHotUpdateDllPath only logs what the loader was told, through android.util.Log. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_zendazo_android_AndroidUtil_SetHotUpdateDllPath(JNIEnv *env, jclass clazz,
        jobject assetManager, jstring streamingAssetDllPath, jstring persistentDataDllPath, jboolean hotUpdateDllEnabled)
{
    const char *streaming = (*env)->GetStringUTFChars(env, streamingAssetDllPath, NULL);
    const char *persistent = (*env)->GetStringUTFChars(env, persistentDataDllPath, NULL);
    char line[4096];
    snprintf(line, sizeof line, "SetHotUpdateDllPath(assetManager %s, %s, %s, %s)", assetManager ? "set" : "null",
             streaming, persistent, hotUpdateDllEnabled ? "true" : "false");
    (*env)->ReleaseStringUTFChars(env, streamingAssetDllPath, streaming);
    (*env)->ReleaseStringUTFChars(env, persistentDataDllPath, persistent);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "UnityDllEncrypt"), (*env)->NewStringUTF(env, line));
}
