/*
 * Stand-in for the panel's iplink client library (libbcipclient), which can't be had here.
 * It speaks the line protocol of the stand-in control system (README, "Stand-ins") over TCP:
 * each ConnectionMgrIplink object has its own connection; every outgoing join is sent as a line,
 * and a reader thread of that object hands each line received to its handler methods.
 * After a failure or a closed connection it tries again every second until disconnect().
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

typedef struct client {
    jobject self;           /* global reference to the ConnectionMgrIplink */
    int fd;                 /* -1 while no connection is up */
    int logging;
    volatile int running;   /* the reader thread goes on while set */
    int has_thread;
    pthread_t thread;
    char host[256];
    int port;
    pthread_mutex_t lock;   /* guards fd */
    struct client *next;
} client;

static JavaVM *jvm;
static client *clients;
static pthread_mutex_t clients_lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    return JNI_VERSION_1_6;
}

static client *find(JNIEnv *env, jobject self) {
    client *c;
    pthread_mutex_lock(&clients_lock);
    for (c = clients; c; c = c->next)
        if ((*env)->IsSameObject(env, c->self, self)) break;
    if (!c) {
        c = calloc(1, sizeof *c);
        c->self = (*env)->NewGlobalRef(env, self);
        c->fd = -1;
        pthread_mutex_init(&c->lock, NULL);
        c->next = clients;
        clients = c;
    }
    pthread_mutex_unlock(&clients_lock);
    return c;
}

/* Sends one line; a line sent while no connection is up is dropped. */
static void sendf(client *c, const char *fmt, ...) {
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    char *line = malloc(n + 1);
    va_start(ap, fmt);
    vsnprintf(line, n + 1, fmt, ap);
    va_end(ap);
    pthread_mutex_lock(&c->lock);
    if (c->fd >= 0) {
        if (c->logging) fprintf(stderr, "iplink > %s", line);
        send(c->fd, line, n, MSG_NOSIGNAL);
    }
    pthread_mutex_unlock(&c->lock);
    free(line);
}

static int open_connection(const char *host, int port) {
    struct addrinfo hints = {0}, *res, *ai;
    char service[16];
    int fd = -1;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", port);
    if (getaddrinfo(host, service, &hints, &res) != 0) return -1;
    for (ai = res; ai && fd < 0; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(res);
    return fd;
}

/* Received line kinds, the handler each goes to and its signature. */
static const struct { const char *kind, *method, *sig; } handlers[] = {
    {"D", "handleDigitalChanged", "(IIZ)V"},
    {"A", "handleAnalogChanged", "(III)V"},
    {"S", "handleSerialChanged", "(IILjava/lang/String;)V"},
    {"H", "handleHardkeyEvent", "(II)V"},
    {"OD", "handleSmartObjectDigitalChanged", "(IIZ)V"},
    {"OA", "handleSmartObjectAnalogChanged", "(III)V"},
    {"OS", "handleSmartObjectSerialChanged", "(IILjava/lang/String;)V"},
};

static void dispatch(JNIEnv *env, client *c, char *line) {
    char kind[3];
    int first, second, n = 0;
    if (c->logging) fprintf(stderr, "iplink < %s\n", line);
    if (sscanf(line, "%2s %d %d%n", kind, &first, &second, &n) < 3) return;
    const char *rest = line + n + (line[n] == ' ');
    for (size_t i = 0; i < sizeof handlers / sizeof handlers[0]; i++) {
        if (strcmp(kind, handlers[i].kind) != 0) continue;
        if ((*env)->PushLocalFrame(env, 8) != 0) return;
        jclass cls = (*env)->GetObjectClass(env, c->self);
        jmethodID m = (*env)->GetMethodID(env, cls, handlers[i].method, handlers[i].sig);
        if (m) {
            switch (handlers[i].sig[3]) {
            case 'Z':
                (*env)->CallVoidMethod(env, c->self, m, first, second, (jboolean)(atoi(rest) != 0));
                break;
            case 'I':
                (*env)->CallVoidMethod(env, c->self, m, first, second, atoi(rest));
                break;
            case 'L':
                (*env)->CallVoidMethod(env, c->self, m, first, second, (*env)->NewStringUTF(env, rest));
                break;
            default:
                (*env)->CallVoidMethod(env, c->self, m, first, second);
            }
        }
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        (*env)->PopLocalFrame(env, NULL);
        return;
    }
}

static void *reader(void *arg) {
    client *c = arg;
    JNIEnv *env;
    char buf[8192];
    size_t len = 0;
    (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL);
    while (c->running) {
        pthread_mutex_lock(&c->lock);
        int fd = c->fd;
        pthread_mutex_unlock(&c->lock);
        if (fd < 0) {
            struct timespec tenth = {0, 100000000};
            for (int i = 0; i < 10 && c->running; i++) nanosleep(&tenth, NULL);
            if (!c->running) break;
            fd = open_connection(c->host, c->port);
            pthread_mutex_lock(&c->lock);
            c->fd = fd;
            pthread_mutex_unlock(&c->lock);
            len = 0;
            continue;
        }
        ssize_t got = recv(fd, buf + len, sizeof buf - 1 - len, 0);
        if (got <= 0) {
            pthread_mutex_lock(&c->lock);
            if (c->fd == fd) {
                close(fd);
                c->fd = -1;
            }
            pthread_mutex_unlock(&c->lock);
            continue;
        }
        len += got;
        char *nl;
        while ((nl = memchr(buf, '\n', len)) != NULL) {
            *nl = '\0';
            if (nl > buf && nl[-1] == '\r') nl[-1] = '\0';
            dispatch(env, c, buf);
            len -= nl + 1 - buf;
            memmove(buf, nl + 1, len);
        }
        if (len == sizeof buf - 1) len = 0; /* a line longer than the buffer is dropped */
    }
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static void stop(client *c) {
    pthread_mutex_lock(&c->lock);
    c->running = 0;
    if (c->fd >= 0) shutdown(c->fd, SHUT_RDWR);
    pthread_mutex_unlock(&c->lock);
    if (c->has_thread) pthread_join(c->thread, NULL);
    c->has_thread = 0;
    pthread_mutex_lock(&c->lock);
    if (c->fd >= 0) close(c->fd);
    c->fd = -1;
    pthread_mutex_unlock(&c->lock);
}

JNIEXPORT void JNICALL Java_com_gardatix_cip_ConnectionMgrIplink_init(JNIEnv *env, jobject self, jboolean enable) {
    /* Nothing to set up in the stand-in. */
}

JNIEXPORT void JNICALL Java_com_gardatix_cip_ConnectionMgrIplink_connect(JNIEnv *env, jobject self, jstring host, jint port) {
    client *c = find(env, self);
    stop(c);
    const char *h = (*env)->GetStringUTFChars(env, host, NULL);
    snprintf(c->host, sizeof c->host, "%s", h);
    (*env)->ReleaseStringUTFChars(env, host, h);
    c->port = port;
    c->fd = open_connection(c->host, port);
    c->running = 1;
    c->has_thread = pthread_create(&c->thread, NULL, reader, c) == 0;
}

JNIEXPORT void JNICALL Java_com_gardatix_cip_ConnectionMgrIplink_disconnect(JNIEnv *env, jobject self) {
    stop(find(env, self));
}

JNIEXPORT void JNICALL Java_com_gardatix_cip_ConnectionMgrIplink_enableLogging(JNIEnv *env, jobject self, jboolean enabled) {
    find(env, self)->logging = enabled;
}

JNIEXPORT void JNICALL Java_com_gardatix_cip_ConnectionMgrIplink_sendDigitalJoin(JNIEnv *env, jobject self, jint sgid, jint join, jboolean value) {
    sendf(find(env, self), "D %d %d %d\n", sgid, join, value ? 1 : 0);
}

JNIEXPORT void JNICALL Java_com_gardatix_cip_ConnectionMgrIplink_toggleDigitalJoin(JNIEnv *env, jobject self, jint sgid, jint join, jboolean value) {
    sendf(find(env, self), "P %d %d %d\n", sgid, join, value ? 1 : 0);
}

JNIEXPORT void JNICALL Java_com_gardatix_cip_ConnectionMgrIplink_sendAnalogJoin(JNIEnv *env, jobject self, jint sgid, jint join, jint value) {
    sendf(find(env, self), "A %d %d %d\n", sgid, join, value);
}

JNIEXPORT void JNICALL Java_com_gardatix_cip_ConnectionMgrIplink_sendSerialJoin(JNIEnv *env, jobject self, jint sgid, jint join, jstring value) {
    const char *text = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    sendf(find(env, self), "S %d %d %s\n", sgid, join, text ? text : "");
    if (text) (*env)->ReleaseStringUTFChars(env, value, text);
}

JNIEXPORT void JNICALL Java_com_gardatix_cip_ConnectionMgrIplink_sendUpdateRequest(JNIEnv *env, jobject self, jint sgid) {
    sendf(find(env, self), "U %d\n", sgid);
}

static void send_raw(client *c, const unsigned char *bytes, size_t n) {
    char *hex = malloc(2 * n + 1);
    for (size_t i = 0; i < n; i++) sprintf(hex + 2 * i, "%02x", bytes[i]);
    hex[2 * n] = '\0';
    sendf(c, "R %s\n", hex);
    free(hex);
}

JNIEXPORT void JNICALL Java_com_gardatix_cip_ConnectionMgrIplink_sendRawBytesAsArray(JNIEnv *env, jobject self, jbyteArray buf) {
    jsize n = (*env)->GetArrayLength(env, buf);
    jbyte *bytes = (*env)->GetByteArrayElements(env, buf, NULL);
    send_raw(find(env, self), (const unsigned char *)bytes, n);
    (*env)->ReleaseByteArrayElements(env, buf, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_gardatix_cip_ConnectionMgrIplink_sendRawBytesDirect(JNIEnv *env, jobject self, jobject buffer) {
    void *bytes = (*env)->GetDirectBufferAddress(env, buffer);
    if (bytes) send_raw(find(env, self), bytes, (*env)->GetDirectBufferCapacity(env, buffer));
}
