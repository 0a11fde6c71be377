/*
 * Stand-in for the native library "nsProxy" that nsproxylibrary/NsVpnService.kt loads. It does not
 * proxy traffic: startNsProxy(json) reads socks5_proxy_addr / user_name / user_pwd from the config,
 * opens a socket, hands it to protectSocket(fd), logs in to the node's SOCKS5 port with those
 * credentials and reports the result through onNsProxyEvent (1 = connected; 2 = node unreachable;
 * 3 = login refused; 4 = bad config). It then blocks until StopNsProxy(), reports 0 and returns.
 * Built by the pom (gcc -shared -fPIC) into target/native/libnsProxy.so.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t stopped = PTHREAD_COND_INITIALIZER;
static int stop_requested = 0;

/* Copies the string value of "key" in json into out (no escapes beyond \" are expected). */
static int json_string(const char *json, const char *key, char *out, size_t size) {
    char pattern[64];
    snprintf(pattern, sizeof pattern, "\"%s\"", key);
    const char *p = strstr(json, pattern);
    if (!p) return 0;
    p = strchr(p + strlen(pattern), ':');
    if (!p) return 0;
    while (*++p == ' ' || *p == '\t' || *p == '\n' || *p == '\r') {}
    if (*p != '"') return 0;
    size_t n = 0;
    for (p++; *p && *p != '"' && n + 1 < size; p++) {
        if (*p == '\\' && p[1]) p++;
        out[n++] = *p;
    }
    out[n] = 0;
    return 1;
}

static void report(JNIEnv *env, jobject thiz, int result, const char *msg) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID m = (*env)->GetMethodID(env, cls, "onNsProxyEvent", "(ILjava/lang/String;)V");
    if (m) (*env)->CallVoidMethod(env, thiz, m, result, (*env)->NewStringUTF(env, msg));
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

static int exchange(int fd, const unsigned char *msg, size_t len, unsigned char *reply, size_t want) {
    if (send(fd, msg, len, 0) != (ssize_t) len) return 0;
    size_t got = 0;
    while (got < want) {
        ssize_t n = recv(fd, reply + got, want - got, 0);
        if (n <= 0) return 0;
        got += (size_t) n;
    }
    return 1;
}

/* Greeting and RFC 1929 login; returns the onNsProxyEvent code. */
static int socks5_login(int fd, const char *host, int port, const char *user, const char *pwd) {
    struct sockaddr_in addr;
    memset(&addr, 0, sizeof addr);
    addr.sin_family = AF_INET;
    addr.sin_port = htons((unsigned short) port);
    if (inet_pton(AF_INET, host, &addr.sin_addr) != 1) return 4;
    struct timeval tv = {5, 0};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    if (connect(fd, (struct sockaddr *) &addr, sizeof addr) != 0) return 2;
    unsigned char reply[2];
    const unsigned char greeting[] = {5, 1, 2};
    if (!exchange(fd, greeting, sizeof greeting, reply, 2) || reply[0] != 5 || reply[1] != 2) return 2;
    size_t ul = strlen(user), pl = strlen(pwd);
    if (ul > 255 || pl > 255) return 4;
    unsigned char auth[515];
    size_t n = 0;
    auth[n++] = 1;
    auth[n++] = (unsigned char) ul;
    memcpy(auth + n, user, ul);
    n += ul;
    auth[n++] = (unsigned char) pl;
    memcpy(auth + n, pwd, pl);
    n += pl;
    if (!exchange(fd, auth, n, reply, 2)) return 2;
    return reply[1] == 0 ? 1 : 3;
}

JNIEXPORT void JNICALL
Java_com_quatator_nsproxylibrary_NsVpnService_startNsProxy(JNIEnv *env, jobject thiz, jstring json) {
    const char *config = (*env)->GetStringUTFChars(env, json, NULL);
    char proxy[128] = "", user[256] = "", pwd[256] = "";
    int ok = json_string(config, "socks5_proxy_addr", proxy, sizeof proxy);
    json_string(config, "user_name", user, sizeof user);
    json_string(config, "user_pwd", pwd, sizeof pwd);
    (*env)->ReleaseStringUTFChars(env, json, config);

    pthread_mutex_lock(&lock);
    stop_requested = 0;
    pthread_mutex_unlock(&lock);

    int result = 4, fd = -1;
    if (ok && proxy[0]) {
        char *colon = strrchr(proxy, ':');
        int port = 9999;
        if (colon) { *colon = 0; port = atoi(colon + 1); }
        fd = socket(AF_INET, SOCK_STREAM, 0);
        if (fd >= 0) {
            jclass cls = (*env)->GetObjectClass(env, thiz);
            jmethodID protect = (*env)->GetMethodID(env, cls, "protectSocket", "(I)V");
            if (protect) (*env)->CallVoidMethod(env, thiz, protect, fd);
            if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
            result = socks5_login(fd, proxy, port, user, pwd);
        } else {
            result = 2;
        }
    }
    static const char *messages[] = {"stopped", "connected", "node unreachable", "login refused", "bad config"};
    report(env, thiz, result, messages[result]);

    pthread_mutex_lock(&lock);
    while (!stop_requested) pthread_cond_wait(&stopped, &lock);
    pthread_mutex_unlock(&lock);
    if (fd >= 0) close(fd);
    report(env, thiz, 0, messages[0]);
}

JNIEXPORT void JNICALL
Java_com_quatator_nsproxylibrary_NsVpnService_StopNsProxy(JNIEnv *env, jobject thiz) {
    (void) env;
    (void) thiz;
    pthread_mutex_lock(&lock);
    stop_requested = 1;
    pthread_cond_broadcast(&stopped);
    pthread_mutex_unlock(&lock);
}
