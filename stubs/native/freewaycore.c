/*
 * Plain stand-in for the SDK's native core (the library System.loadLibrary("") loads,
 * lib.so on Linux). The real core hooks the app's sockets on a device and cannot be
 * had here. This one keeps what it is given in static variables and answers plainly:
 * hookCall true, no custom library load, no library blacklisted, 0 sponsored bytes
 * (it carries no traffic), no feeds, an empty connect-time list. It calls nothing back.
 */
#include <jni.h>

#define PKG(cls, name) Java_com_meltario_freewaysdk_android_##cls##_##name

static jint api_level, log_level, ips_count, app_id, custom_lib_api_level;
static jboolean cont_non_sponsored, close_sockets, ip_host_mapping, mode_enabled;
static jboolean custom_libs_enabled, session_started, preserve_non_sponsored;
static jboolean global_config[3], att_config[3], verizon_config[7], other_config[4];
static jint att_reset_count, verizon_reset_count, verizon_direct_count, other_reset_count, custom_lib_count;
static jlong limit_bytes, elapsed_bytes, verizon_expiry;
static char domain_auth[512], ip_auth[512];
static jint current_operator = -1, network_type = -1;
static jboolean eligible, expired, sponsored, roaming, service_running;
static int proxy_ports[3];

static jint array_len(JNIEnv *env, jobjectArray a) { return a ? (*env)->GetArrayLength(env, a) : 0; }

static void keep_string(JNIEnv *env, jstring s, char *dst, size_t size)
{
    dst[0] = 0;
    if (!s) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (!c) return;
    size_t i = 0;
    for (; c[i] && i + 1 < size; i++) dst[i] = c[i];
    dst[i] = 0;
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static jint enum_ordinal(JNIEnv *env, jobject e)
{
    if (!e) return -1;
    jclass c = (*env)->GetObjectClass(env, e);
    jmethodID m = (*env)->GetMethodID(env, c, "ordinal", "()I");
    return (*env)->CallIntMethod(env, e, m);
}

/* Session */
JNIEXPORT void JNICALL PKG(Session, setAndroidSdkApiLevel)(JNIEnv *env, jclass c, jint level) { api_level = level; }
JNIEXPORT void JNICALL PKG(Session, nativeSetLogLevel)(JNIEnv *env, jclass c, jint ordinal) { log_level = ordinal; }
JNIEXPORT void JNICALL PKG(Session, nativeSetIps)(JNIEnv *env, jclass c, jobjectArray ips) { ips_count = array_len(env, ips); }
JNIEXPORT void JNICALL PKG(Session, continueNonSponsoredConnection)(JNIEnv *env, jclass c, jboolean v) { cont_non_sponsored = v; }
JNIEXPORT void JNICALL PKG(Session, closeNonSponsoredSockets)(JNIEnv *env, jclass c, jboolean v) { close_sockets = v; }
JNIEXPORT void JNICALL PKG(Session, setIpToHostMappingType)(JNIEnv *env, jclass c, jboolean v) { ip_host_mapping = v; }
JNIEXPORT void JNICALL PKG(Session, closeSession)(JNIEnv *env, jclass c) { session_started = JNI_FALSE; }

/* web/SdkInitializer */
JNIEXPORT void JNICALL PKG(web_SdkInitializer, nativeSetCustomSharedLibraries)(JNIEnv *env, jclass c, jboolean enable,
        jobjectArray libNames, jstring customLibPath, jint targetApiLevel)
{
    custom_libs_enabled = enable;
    custom_lib_count = array_len(env, libNames);
    custom_lib_api_level = targetApiLevel;
}
JNIEXPORT jboolean JNICALL PKG(web_SdkInitializer, nativeIsSharedLibBlackListed)(JNIEnv *env, jobject o, jstring lib) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL PKG(web_SdkInitializer, nativeShouldEnableCustomLibraryLoad)(JNIEnv *env, jobject o, jint level) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL PKG(web_SdkInitializer, hookCall)(JNIEnv *env, jobject o) { return JNI_TRUE; }

/* EligibilityManager */
JNIEXPORT jlong JNICALL PKG(EligibilityManager, nativeGetSponsoredDataBytes)(JNIEnv *env, jclass c) { return 0; }
JNIEXPORT void JNICALL PKG(EligibilityManager, nativeSetAppId)(JNIEnv *env, jobject o, jint id) { app_id = id; }
JNIEXPORT void JNICALL PKG(EligibilityManager, nativeSetGlobalConfig)(JNIEnv *env, jobject o, jboolean a, jboolean b, jboolean d)
{
    global_config[0] = a; global_config[1] = b; global_config[2] = d;
}
JNIEXPORT void JNICALL PKG(EligibilityManager, nativeSetATTConfig)(JNIEnv *env, jobject o, jboolean a, jboolean b, jboolean d,
        jobjectArray resetFlags)
{
    att_config[0] = a; att_config[1] = b; att_config[2] = d;
    att_reset_count = array_len(env, resetFlags);
}
JNIEXPORT void JNICALL PKG(EligibilityManager, nativeSetVerizonConfig)(JNIEnv *env, jobject o, jboolean a, jboolean b, jboolean d,
        jboolean e, jboolean f, jboolean g, jboolean h, jobjectArray resetFlags, jobjectArray directDomains)
{
    verizon_config[0] = a; verizon_config[1] = b; verizon_config[2] = d; verizon_config[3] = e;
    verizon_config[4] = f; verizon_config[5] = g; verizon_config[6] = h;
    verizon_reset_count = array_len(env, resetFlags);
    verizon_direct_count = array_len(env, directDomains);
}
JNIEXPORT void JNICALL PKG(EligibilityManager, nativeSetOtherOperatorConfig)(JNIEnv *env, jobject o, jboolean a, jboolean b,
        jboolean d, jboolean fourG, jobjectArray resetFlags)
{
    other_config[0] = a; other_config[1] = b; other_config[2] = d; other_config[3] = fourG;
    other_reset_count = array_len(env, resetFlags);
}
JNIEXPORT void JNICALL PKG(EligibilityManager, nativeSetSponsoredDataLimitBytes)(JNIEnv *env, jclass c, jlong limit, jlong elapsed)
{
    limit_bytes = limit; elapsed_bytes = elapsed;
}
JNIEXPORT void JNICALL PKG(EligibilityManager, nativeSetVerizonAuth)(JNIEnv *env, jclass c, jstring domainAuth, jstring ipAuth, jlong expiry)
{
    keep_string(env, domainAuth, domain_auth, sizeof domain_auth);
    keep_string(env, ipAuth, ip_auth, sizeof ip_auth);
    verizon_expiry = expiry;
}
JNIEXPORT void JNICALL PKG(EligibilityManager, nativeStartSponsoredSession)(JNIEnv *env, jclass c, jobject manager) { session_started = JNI_TRUE; }
JNIEXPORT void JNICALL PKG(EligibilityManager, nativeStopSponsoredSession)(JNIEnv *env, jclass c, jboolean preserve)
{
    session_started = JNI_FALSE; preserve_non_sponsored = preserve;
}
JNIEXPORT void JNICALL PKG(EligibilityManager, setCurrentVerifierNative)(JNIEnv *env, jobject o, jobject op) { current_operator = enum_ordinal(env, op); }
JNIEXPORT void JNICALL PKG(EligibilityManager, setModeNative)(JNIEnv *env, jobject o, jboolean enabled) { mode_enabled = enabled; }

/* base/DomainCacheManager */
JNIEXPORT void JNICALL PKG(base_DomainCacheManager, updateIP)(JNIEnv *env, jobject o, jobject type, jstring host, jstring ip) { }
JNIEXPORT void JNICALL PKG(base_DomainCacheManager, nativeSetProxyEndPoint)(JNIEnv *env, jobject o, jstring apiHost, jstring apiIp,
        jstring cspHost, jstring cspIp, jint cspPort, jstring attHost, jstring attIp, jint attPort,
        jstring verizonHost, jstring verizonIp, jint verizonPort)
{
    proxy_ports[0] = cspPort; proxy_ports[1] = attPort; proxy_ports[2] = verizonPort;
}

/* StatsManager */
JNIEXPORT jobjectArray JNICALL PKG(StatsManager, collectNativeFeeds)(JNIEnv *env, jobject o, jstring authToken, jstring deviceId)
{
    jclass feed = (*env)->FindClass(env, "com/meltario/freewaysdk/android/StatsUploader$Feed");
    if (!feed) return NULL; /* the pending exception goes to the caller */
    return (*env)->NewObjectArray(env, 0, feed, NULL);
}
JNIEXPORT void JNICALL PKG(StatsManager, startServiceNative)(JNIEnv *env, jobject o, jboolean isEligible, jboolean isExpired,
        jboolean isSponsored, jboolean restart)
{
    eligible = isEligible; expired = isExpired; sponsored = isSponsored; service_running = JNI_TRUE;
}
JNIEXPORT void JNICALL PKG(StatsManager, setNetworkStateNative)(JNIEnv *env, jobject o, jobject type, jboolean isRoaming,
        jstring networkName, jstring countryCode, jstring networkCode, jstring detail)
{
    network_type = enum_ordinal(env, type); roaming = isRoaming;
}
JNIEXPORT void JNICALL PKG(StatsManager, stopServiceNative)(JNIEnv *env, jobject o) { service_running = JNI_FALSE; }

/* event/MetricsHandler */
JNIEXPORT jobject JNICALL PKG(event_MetricsHandler, getConnectTimeList)(JNIEnv *env, jobject o)
{
    jclass list = (*env)->FindClass(env, "java/util/ArrayList");
    if (!list) return NULL;
    return (*env)->NewObject(env, list, (*env)->GetMethodID(env, list, "<init>", "()V"));
}
