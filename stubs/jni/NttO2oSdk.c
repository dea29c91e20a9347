/*
 * Stand-in for the Wi-Fi SDK's native library libNttO2oSdk.so (System.loadLibrary("NttO2oSdk") in
 * jp.co.ralnolor.NttO2oSdk.log_Servers and NttO2oUtil), which can't be had. The build makes it with
 * the machine's gcc (pom.xml, execution "ntto2o-jni") into BUILD/native, which the tests' and the
 * start command's java.library.path name. Its getters give the hosts of this machine's stand-in
 * server (stubs/server NttO2oPart) from the settings (system properties) "ntto2o.server", by
 * default https://localhost:18443, and "ntto2o.flets" for the FLET'S Hikari Station calls, by
 * default http://localhost:18080; no outside host is named. decodeString and encodeString, which
 * nothing calls, are not written.
 */
#include <jni.h>
#include <stdio.h>

static jstring setting(JNIEnv *env, const char *name, const char *fallback)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    return (jstring) (*env)->CallStaticObjectMethod(env, system, getProperty,
            (*env)->NewStringUTF(env, name), (*env)->NewStringUTF(env, fallback));
}

#define SERVERS(name) JNIEXPORT jstring JNICALL Java_jp_co_ralnolor_NttO2oSdk_log_1Servers_##name
#define PATH(name, path) SERVERS(name)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, path); }

JNIEXPORT jboolean JNICALL Java_jp_co_ralnolor_NttO2oSdk_log_1Servers_isReleaseMode(JNIEnv *env, jclass cls)
{
    return JNI_TRUE;
}

/* 0: production (no test-server notice). */
JNIEXPORT jint JNICALL Java_jp_co_ralnolor_NttO2oSdk_log_1Servers_getServerMode(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_jp_co_ralnolor_NttO2oSdk_log_1Servers_getFletsServerMode(JNIEnv *env, jclass cls)
{
    return 0;
}

SERVERS(getServerDomain)(JNIEnv *env, jclass cls)
{
    return setting(env, "ntto2o.server", "https://localhost:18443");
}

SERVERS(getFletsServerDomain)(JNIEnv *env, jclass cls)
{
    return setting(env, "ntto2o.flets", "http://localhost:18080");
}

PATH(getInternetConnectionStatusApi, "/ntto2o/flets/connection_status")
PATH(getApApi, "/ntto2o/flets/ap")
PATH(getInternetAuthReduceApi, "/ntto2o/flets/auth?mode=1")
PATH(getInternetConnectReduceApi, "/ntto2o/flets/connect?mode=1")
PATH(getInternetConnectCheckApi, "/ntto2o/flets/check?mode=1")
PATH(getUidDomain, "@uid.localhost")
PATH(getPutLogApi, "/ntto2o/putlog")
PATH(getRegistIdApi, "/ntto2o/registid")
PATH(getDeleteApidlistApi, "/ntto2o/apid/deleted")
PATH(getApidApi, "/ntto2o/apid")
PATH(getApidDataByIdApi, "/ntto2o/apid/byid")
PATH(getApidDataApi, "/ntto2o/apid/data")
PATH(getConnectMessageApi, "/ntto2o/message")
PATH(getUserInfoPageUrl, "/ntto2o/userinfo/page")
PATH(getUserInfoApi, "/ntto2o/userinfo")
PATH(getPutUserInfoApi, "/ntto2o/userinfo/put")

/* The database key: the SQLCipher stand-in keeps the databases unencrypted and ignores it. */
JNIEXPORT jstring JNICALL Java_jp_co_ralnolor_NttO2oSdk_NttO2oUtil_getKey(JNIEnv *env, jclass cls, jobject context)
{
    jmethodID getPackageName = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, context),
            "getPackageName", "()Ljava/lang/String;");
    jstring name = (jstring) (*env)->CallObjectMethod(env, context, getPackageName);
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    char key[512];
    snprintf(key, sizeof key, "%s.ntto2o", chars);
    (*env)->ReleaseStringUTFChars(env, name, chars);
    return (*env)->NewStringUTF(env, key);
}

/* The path ending of the earlier KPI server, replaced by the current one on upgrade. */
JNIEXPORT jstring JNICALL Java_jp_co_ralnolor_NttO2oSdk_NttO2oUtil_getPh1Api(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, "/ph1/putlog");
}
