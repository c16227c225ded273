/*
 * Stand-in for the panel's CresStore library (libCresStoreJNI), which can't be had here: the
 * panel's JSON signal store, kept in this process. One store, empty at start, is shared by all
 * clients. A set is merged into it (objects key by key, any other value replaces) and its text
 * goes to each subscription whose filter's top-level key starts the set's top-level key, except
 * the setter's own while that client ignores its own sets. A get follows the filter's path of
 * single-key objects and answers the value stored there. cJSON does the JSON work.
 */
#include <cjson/cJSON.h>
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

/* CresStoreResult codes */
#define CRESSTORE_SUCCESS 0
#define CRESSTORE_FAILURE_INVALID_JSON (-4)
#define CRESSTORE_FAILURE_NULL_OBJECT (-14)

typedef struct subscription {
    cJSON *filter;
    jobject callback;       /* global reference to the CresStoreClientCallback */
    struct subscription *next;
} subscription;

typedef struct client {
    jlong handle;
    int ignore_own_sets;
    subscription *subscriptions;
    struct client *next;
} client;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static cJSON *store;
static client *clients;
static jlong last_handle;

static client *find(jlong handle) {
    client *c = clients;
    while (c && c->handle != handle) c = c->next;
    return c;
}

/* Parses a Java string as JSON; NULL if it is null or not JSON. */
static cJSON *parse(JNIEnv *env, jstring text) {
    if (!text) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    cJSON *json = cJSON_Parse(chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return json;
}

static void merge(cJSON *into, const cJSON *from) {
    for (cJSON *item = from->child; item; item = item->next) {
        cJSON *old = cJSON_GetObjectItemCaseSensitive(into, item->string);
        if (cJSON_IsObject(old) && cJSON_IsObject(item))
            merge(old, item);
        else if (old)
            cJSON_ReplaceItemInObjectCaseSensitive(into, item->string, cJSON_Duplicate(item, 1));
        else
            cJSON_AddItemToObject(into, item->string, cJSON_Duplicate(item, 1));
    }
}

static int matches(const cJSON *filter, const cJSON *set) {
    for (const cJSON *f = filter->child; f; f = f->next)
        for (const cJSON *s = set->child; s; s = s->next)
            if (strncmp(s->string, f->string, strlen(f->string)) == 0) return 1;
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_gardatix_cresstoreredis_CresStoreWrapper_cresstoreCreate(JNIEnv *env, jobject self) {
    client *c = calloc(1, sizeof *c);
    pthread_mutex_lock(&lock);
    if (!store) store = cJSON_CreateObject();
    c->handle = ++last_handle;
    c->next = clients;
    clients = c;
    pthread_mutex_unlock(&lock);
    return c->handle;
}

JNIEXPORT jint JNICALL Java_com_gardatix_cresstoreredis_CresStoreWrapper_cresstoreDestroy(JNIEnv *env, jobject self, jlong handle) {
    pthread_mutex_lock(&lock);
    client **link = &clients;
    while (*link && (*link)->handle != handle) link = &(*link)->next;
    client *c = *link;
    if (c) *link = c->next;
    pthread_mutex_unlock(&lock);
    if (!c) return CRESSTORE_FAILURE_NULL_OBJECT;
    while (c->subscriptions) {
        subscription *s = c->subscriptions;
        c->subscriptions = s->next;
        (*env)->DeleteGlobalRef(env, s->callback);
        cJSON_Delete(s->filter);
        free(s);
    }
    free(c);
    return CRESSTORE_SUCCESS;
}

JNIEXPORT jint JNICALL Java_com_gardatix_cresstoreredis_CresStoreWrapper_setCall(JNIEnv *env, jobject self, jlong handle, jstring json, jboolean b) {
    cJSON *set = parse(env, json);
    jobject *targets = NULL;
    int count = 0;
    pthread_mutex_lock(&lock);
    client *setter = find(handle);
    int result = !setter ? CRESSTORE_FAILURE_NULL_OBJECT
               : !cJSON_IsObject(set) ? CRESSTORE_FAILURE_INVALID_JSON : CRESSTORE_SUCCESS;
    if (result == CRESSTORE_SUCCESS) {
        merge(store, set);
        /* The callbacks are called after the lock is released, so that they may set again. */
        for (client *c = clients; c; c = c->next) {
            if (c == setter && c->ignore_own_sets) continue;
            for (subscription *s = c->subscriptions; s; s = s->next) {
                if (!matches(s->filter, set)) continue;
                targets = realloc(targets, (count + 1) * sizeof *targets);
                targets[count++] = (*env)->NewLocalRef(env, s->callback);
            }
        }
    }
    pthread_mutex_unlock(&lock);
    cJSON_Delete(set);
    for (int i = 0; i < count; i++) {
        jclass cls = (*env)->GetObjectClass(env, targets[i]);
        jmethodID update = (*env)->GetMethodID(env, cls, "update", "(Ljava/lang/String;)V");
        (*env)->CallVoidMethod(env, targets[i], update, json);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        (*env)->DeleteLocalRef(env, cls);
        (*env)->DeleteLocalRef(env, targets[i]);
    }
    free(targets);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_gardatix_cresstoreredis_CresStoreWrapper_getCall(JNIEnv *env, jobject self, jlong handle, jboolean useJSON, jstring filterText) {
    cJSON *filter = parse(env, filterText);
    jstring answer = NULL;
    pthread_mutex_lock(&lock);
    if (find(handle) && cJSON_IsObject(filter)) {
        const cJSON *node = store, *step = filter;
        while (node && cJSON_IsObject(step) && step->child) {
            step = step->child;
            node = cJSON_GetObjectItemCaseSensitive(node, step->string);
        }
        if (node && !useJSON && cJSON_IsString(node)) {
            answer = (*env)->NewStringUTF(env, node->valuestring);
        } else if (node) {
            char *text = cJSON_PrintUnformatted(node);
            answer = (*env)->NewStringUTF(env, text);
            free(text);
        }
    }
    pthread_mutex_unlock(&lock);
    cJSON_Delete(filter);
    return answer;
}

JNIEXPORT jint JNICALL Java_com_gardatix_cresstoreredis_CresStoreWrapper_subscribeCall(JNIEnv *env, jobject self, jlong handle, jstring filterText, jobject callback) {
    cJSON *filter = parse(env, filterText);
    int result = CRESSTORE_FAILURE_INVALID_JSON;
    pthread_mutex_lock(&lock);
    client *c = find(handle);
    if (!c) {
        result = CRESSTORE_FAILURE_NULL_OBJECT;
    } else if (cJSON_IsObject(filter)) {
        subscription *s = malloc(sizeof *s);
        s->filter = filter;
        s->callback = (*env)->NewGlobalRef(env, callback);
        s->next = c->subscriptions;
        c->subscriptions = s;
        filter = NULL;
        result = CRESSTORE_SUCCESS;
    }
    pthread_mutex_unlock(&lock);
    cJSON_Delete(filter);
    return result;
}

JNIEXPORT jint JNICALL Java_com_gardatix_cresstoreredis_CresStoreWrapper_unsubscribeCall(JNIEnv *env, jobject self, jlong handle, jstring filterText) {
    cJSON *filter = parse(env, filterText);
    pthread_mutex_lock(&lock);
    client *c = find(handle);
    if (c && filter) {
        subscription **link = &c->subscriptions;
        while (*link) {
            subscription *s = *link;
            if (cJSON_Compare(s->filter, filter, 1)) {
                *link = s->next;
                (*env)->DeleteGlobalRef(env, s->callback);
                cJSON_Delete(s->filter);
                free(s);
            } else {
                link = &s->next;
            }
        }
    }
    pthread_mutex_unlock(&lock);
    int result = !c ? CRESSTORE_FAILURE_NULL_OBJECT : filter ? CRESSTORE_SUCCESS : CRESSTORE_FAILURE_INVALID_JSON;
    cJSON_Delete(filter);
    return result;
}

JNIEXPORT jint JNICALL Java_com_gardatix_cresstoreredis_CresStoreWrapper_ignoreOwnSetsCall(JNIEnv *env, jobject self, jlong handle, jboolean value) {
    pthread_mutex_lock(&lock);
    client *c = find(handle);
    if (c) c->ignore_own_sets = value;
    pthread_mutex_unlock(&lock);
    return c ? CRESSTORE_SUCCESS : CRESSTORE_FAILURE_NULL_OBJECT;
}
