/*
 * Stand-in for libCloudSDK, the native side of cn.cw.sdk.SDKManager. The real library talks to
 * the vendor's device cloud, which can't be had here; this one keeps the account, device and
 * set-up state in memory and answers each call through the ICallback kept from initSDK, with the
 * NotifyType codes that the app reads, made from what it was given:
 *   login      -> 2 (connected) with a uid and {"token":...}; 19 when the password differs from
 *                 the one that account first logged in with
 *   logout     -> 0 (unconnected); isLogin is false after
 *   opt        -> 14 (report) with {"<domain>":"<cmd>"}, the value kept for the device
 *   query      -> 15 with all values kept for that device
 *   startConfig-> 20 (AP set-up answer) with {"ssid":...}
 *   initDevices-> 10 (local online) for each device given, with {"lanPin":...}
 * runSwap, stopConfig, subscribe and unSubscribe change only its state.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define MAX_ITEMS 256
#define LEN 128

static jobject callback;
static int platform;
static int logged_in;
static char uid[LEN];
static int mode;
static int configuring;
static char devices[4096];
static char lan_pins[4096];

static struct { char name[LEN]; char pwd[LEN]; } accounts[MAX_ITEMS];
static int account_count;
static struct { char did[LEN]; char key[LEN]; char value[LEN]; } values[MAX_ITEMS];
static int value_count;
static char subscribed[MAX_ITEMS][LEN];

static void copy(JNIEnv *env, jstring from, char *to, size_t size) {
    to[0] = 0;
    if (from == NULL) return;
    const char *s = (*env)->GetStringUTFChars(env, from, NULL);
    snprintf(to, size, "%s", s);
    (*env)->ReleaseStringUTFChars(env, from, s);
}

/* appends text to out as a JSON string, quotes included */
static void quote(char *out, size_t size, const char *text) {
    size_t n = strlen(out);
    if (n + 1 < size) out[n++] = '"';
    for (; *text && n + 3 < size; text++) {
        if (*text == '"' || *text == '\\') out[n++] = '\\';
        out[n++] = *text;
    }
    if (n + 1 < size) out[n++] = '"';
    out[n] = 0;
}

static unsigned hash(const char *a, const char *b) {
    unsigned h = 2166136261u;
    for (; *a; a++) h = (h ^ (unsigned char) *a) * 16777619u;
    for (; b && *b; b++) h = (h ^ (unsigned char) *b) * 16777619u;
    return h;
}

static void notify(JNIEnv *env, int type, const char *did, const char *msg) {
    if (callback == NULL) return;
    jclass cls = (*env)->GetObjectClass(env, callback);
    jmethodID on_notify = (*env)->GetMethodID(env, cls, "onNotify", "(ILjava/lang/String;Ljava/lang/String;)V");
    jstring jdid = did ? (*env)->NewStringUTF(env, did) : NULL;
    jstring jmsg = msg ? (*env)->NewStringUTF(env, msg) : NULL;
    (*env)->CallVoidMethod(env, callback, on_notify, type, jdid, jmsg);
    if (jdid) (*env)->DeleteLocalRef(env, jdid);
    if (jmsg) (*env)->DeleteLocalRef(env, jmsg);
    (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT void JNICALL Java_cn_cw_sdk_SDKManager_initSDK(JNIEnv *env, jobject self, jobject client, jobject cb) {
    if (callback != NULL) (*env)->DeleteGlobalRef(env, callback);
    callback = cb ? (*env)->NewGlobalRef(env, cb) : NULL;
    if (client != NULL) {
        jclass cls = (*env)->GetObjectClass(env, client);
        platform = (*env)->CallIntMethod(env, client, (*env)->GetMethodID(env, cls, "getPlatform", "()I"));
        (*env)->DeleteLocalRef(env, cls);
    }
}

JNIEXPORT void JNICALL Java_cn_cw_sdk_SDKManager_initDevices(JNIEnv *env, jobject self, jstring dids, jstring pins) {
    copy(env, dids, devices, sizeof devices);
    copy(env, pins, lan_pins, sizeof lan_pins);
    char *did_next = devices, *pin_next = lan_pins, msg[2 * LEN];
    while (*did_next) {
        size_t did_len = strcspn(did_next, ","), pin_len = strcspn(pin_next, ",");
        char did[LEN], pin[LEN];
        snprintf(did, sizeof did, "%.*s", (int) did_len, did_next);
        snprintf(pin, sizeof pin, "%.*s", (int) pin_len, pin_next);
        snprintf(msg, sizeof msg, "{\"lanPin\":");
        quote(msg, sizeof msg - 2, pin);
        strcat(msg, "}");
        notify(env, 10, did, msg);
        did_next += did_len + (did_next[did_len] == ',');
        pin_next += pin_len + (pin_next[pin_len] == ',');
    }
}

JNIEXPORT void JNICALL Java_cn_cw_sdk_SDKManager_login(JNIEnv *env, jobject self, jstring username, jstring password, jint platform_id) {
    char name[LEN], pwd[LEN], msg[2 * LEN] = "";
    copy(env, username, name, sizeof name);
    copy(env, password, pwd, sizeof pwd);
    int i;
    for (i = 0; i < account_count && strcmp(accounts[i].name, name) != 0; i++);
    if (i < account_count && strcmp(accounts[i].pwd, pwd) != 0) {
        notify(env, 19, name, "");
        return;
    }
    if (i == account_count && account_count < MAX_ITEMS) {
        snprintf(accounts[i].name, LEN, "%s", name);
        snprintf(accounts[i].pwd, LEN, "%s", pwd);
        account_count++;
    }
    logged_in = 1;
    platform = platform_id;
    snprintf(uid, sizeof uid, "%u", hash(name, NULL) % 100000000u);
    snprintf(msg, sizeof msg, "{\"token\":\"%08x%08x\"}", hash(name, pwd), hash(pwd, uid));
    notify(env, 2, uid, msg);
}

JNIEXPORT void JNICALL Java_cn_cw_sdk_SDKManager_logout(JNIEnv *env, jobject self) {
    logged_in = 0;
    notify(env, 0, uid, "");
    uid[0] = 0;
}

JNIEXPORT jboolean JNICALL Java_cn_cw_sdk_SDKManager_isLogin(JNIEnv *env, jobject self) {
    return logged_in ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_cn_cw_sdk_SDKManager_opt(JNIEnv *env, jobject self, jstring device_id, jstring domain, jstring cmd) {
    char did[LEN], key[LEN], value[LEN], msg[4 * LEN] = "{";
    copy(env, device_id, did, sizeof did);
    copy(env, domain, key, sizeof key);
    copy(env, cmd, value, sizeof value);
    int i;
    for (i = 0; i < value_count && (strcmp(values[i].did, did) || strcmp(values[i].key, key)); i++);
    if (i == value_count && value_count < MAX_ITEMS) {
        snprintf(values[i].did, LEN, "%s", did);
        snprintf(values[i].key, LEN, "%s", key);
        value_count++;
    }
    if (i < MAX_ITEMS) snprintf(values[i].value, LEN, "%s", value);
    quote(msg, sizeof msg, key);
    strcat(msg, ":");
    quote(msg, sizeof msg, value);
    strcat(msg, "}");
    notify(env, 14, did, msg);
}

JNIEXPORT void JNICALL Java_cn_cw_sdk_SDKManager_query(JNIEnv *env, jobject self, jstring device_id) {
    char did[LEN], msg[8192] = "{";
    copy(env, device_id, did, sizeof did);
    for (int i = 0; i < value_count; i++) {
        if (strcmp(values[i].did, did) != 0) continue;
        if (msg[1]) strcat(msg, ",");
        quote(msg, sizeof msg - 4 * LEN, values[i].key);
        strcat(msg, ":");
        quote(msg, sizeof msg - 2 * LEN, values[i].value);
    }
    strcat(msg, "}");
    notify(env, 15, did, msg);
}

JNIEXPORT void JNICALL Java_cn_cw_sdk_SDKManager_runSwap(JNIEnv *env, jobject self, jint m) {
    mode = m;
}

JNIEXPORT void JNICALL Java_cn_cw_sdk_SDKManager_startConfig(JNIEnv *env, jobject self, jstring user, jstring ssid, jstring password, jint reset) {
    char name[LEN], msg[2 * LEN] = "{\"ssid\":";
    copy(env, ssid, name, sizeof name);
    configuring = 1;
    quote(msg, sizeof msg - 2, name);
    strcat(msg, "}");
    notify(env, 20, "", msg);
}

JNIEXPORT void JNICALL Java_cn_cw_sdk_SDKManager_stopConfig(JNIEnv *env, jobject self) {
    configuring = 0;
}

JNIEXPORT void JNICALL Java_cn_cw_sdk_SDKManager_subscribe(JNIEnv *env, jobject self, jstring device_id) {
    char did[LEN];
    copy(env, device_id, did, sizeof did);
    int free_slot = -1;
    for (int i = 0; i < MAX_ITEMS; i++) {
        if (strcmp(subscribed[i], did) == 0) return;
        if (free_slot < 0 && subscribed[i][0] == 0) free_slot = i;
    }
    if (free_slot >= 0) snprintf(subscribed[free_slot], LEN, "%s", did);
}

JNIEXPORT void JNICALL Java_cn_cw_sdk_SDKManager_unSubscribe(JNIEnv *env, jobject self, jstring device_id) {
    char did[LEN];
    copy(env, device_id, did, sizeof did);
    for (int i = 0; i < MAX_ITEMS; i++) {
        if (strcmp(subscribed[i], did) == 0) subscribed[i][0] = 0;
    }
}
