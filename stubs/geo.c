/*
 * Stand-in for libgeo, the game's native core on Cocos2d-x (the engine and the game are not
 * rebuilt here). Every native method that the Java declares prints its name and, for an object,
 * whether it is null (a string is printed as it is), on standard error; the same line is logged
 * under the tag "geo".
 */
#include <jni.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *line)
{
    fprintf(stderr, "geo: %s\n", line);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "geo"), (*env)->NewStringUTF(env, line));
}

#define NAME(cls, method) Java_com_cymeza_totaldom_##cls##_##method

#define NO_ARGS(cls, method) \
    JNIEXPORT void JNICALL NAME(cls, method)(JNIEnv *env, jclass c) { report(env, #method "()"); }

#define OBJECT_ARG(cls, method) \
    JNIEXPORT void JNICALL NAME(cls, method)(JNIEnv *env, jclass c, jobject o) \
    { report(env, o ? #method "(object)" : #method "(null)"); }

#define STRING_ARG(cls, method) \
    JNIEXPORT void JNICALL NAME(cls, method)(JNIEnv *env, jclass c, jstring s) \
    { \
        char line[512]; \
        const char *text = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL; \
        snprintf(line, sizeof line, #method "(%s)", text ? text : "null"); \
        if (text) (*env)->ReleaseStringUTFChars(env, s, text); \
        report(env, line); \
    }

OBJECT_ARG(TotalDominationActivity, nativeSetActivity)
OBJECT_ARG(TotalDominationActivity, nativeSetAssetManager)
OBJECT_ARG(TotalDominationActivity, nativeSetDeviceManager)
OBJECT_ARG(TotalDominationActivity, nativeSetExtensions)
OBJECT_ARG(TotalDominationActivity, nativeSetTrackingManager)
STRING_ARG(TotalDominationActivity, nativeSetExternalStoragePath)
OBJECT_ARG(TotalDominationActivity, nativeSetPlayServicesController)
OBJECT_ARG(TotalDominationActivity, nativeSetPushNotifications)
OBJECT_ARG(TotalDominationActivity, nativeSetSupportManager)
OBJECT_ARG(TotalDominationActivity, nativeSetPurchaseHelper)
NO_ARGS(TotalDominationActivity, nativePreRegisterComponents)
NO_ARGS(TotalDominationActivity, nativeRegisterGoogleAnalytics)
NO_ARGS(TotalDominationActivity, nativeRegisterAdx)
NO_ARGS(TotalDominationActivity, nativeAdxAppOpen)
NO_ARGS(TotalDominationActivity, nativeOnBackButtonPressed)
NO_ARGS(TotalDominationActivity, nativePlayServicesConnected)
NO_ARGS(TotalDominationActivity, nativePlayServicesDisconnected)

NO_ARGS(TotalDominationLib, step)

JNIEXPORT void JNICALL NAME(TotalDominationLib, init)(JNIEnv *env, jclass c, jint width, jint height)
{
    char line[64];
    snprintf(line, sizeof line, "init(%d, %d)", (int) width, (int) height);
    report(env, line);
}

OBJECT_ARG(FacebookController, updateFacebookUserData)
NO_ARGS(FacebookController, facebookLoginCanceled)

STRING_ARG(TrackingManager, nativeAdvertisingIdReceived)

JNIEXPORT void JNICALL NAME(NativeAlert, nativeAlertButtonPressed)(JNIEnv *env, jclass c, jlong nativePtr, jboolean accepted)
{
    char line[96];
    snprintf(line, sizeof line, "nativeAlertButtonPressed(%lld, %s)", (long long) nativePtr, accepted ? "true" : "false");
    report(env, line);
}
