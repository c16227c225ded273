/*
 * Stand-in for the panel's secure storage library (libSecureStorageJNI), which can't be had here.
 * Each tag is kept as one file, in one folder per package name, under the folder that the
 * environment variable SECURE_STORAGE_DIR names, else under the system's temporary folder; the
 * calls without a package use that base folder itself. A tag never written reads as "".
 * Write and delete answer SecureStorageStatus codes.
 */
#include <errno.h>
#include <jni.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

/* SecureStorageStatus codes */
#define SS_SUCCESS 0
#define SS_WRITEERROR (-1)

static const char *base_folder(void) {
    const char *dir = getenv("SECURE_STORAGE_DIR");
    if (!dir) dir = getenv("TMPDIR");
    return dir ? dir : "/tmp";
}

/* The folder of a package (or the base folder without one), made when make is set, and the tag's
 * file in it. */
static void path_of(JNIEnv *env, jstring apk, jstring tag, int make, char *path) {
    const char *t = (*env)->GetStringUTFChars(env, tag, NULL);
    if (apk) {
        const char *a = (*env)->GetStringUTFChars(env, apk, NULL);
        snprintf(path, PATH_MAX, "%s/%s", base_folder(), a);
        (*env)->ReleaseStringUTFChars(env, apk, a);
    } else {
        snprintf(path, PATH_MAX, "%s", base_folder());
    }
    if (make) {
        mkdir(base_folder(), 0700);
        mkdir(path, 0700);
    }
    snprintf(path + strlen(path), PATH_MAX - strlen(path), "/%s", t);
    (*env)->ReleaseStringUTFChars(env, tag, t);
}

static jstring read_tag(JNIEnv *env, jstring apk, jstring tag) {
    char path[PATH_MAX];
    path_of(env, apk, tag, 0, path);
    FILE *f = fopen(path, "rb");
    if (!f) return (*env)->NewStringUTF(env, "");
    char *text = NULL;
    size_t len = 0, cap = 0, got;
    do {
        if (len + 4096 + 1 > cap) text = realloc(text, cap = len + 4096 + 1);
        got = fread(text + len, 1, 4096, f);
        len += got;
    } while (got > 0);
    fclose(f);
    text[len] = '\0';
    jstring contents = (*env)->NewStringUTF(env, text);
    free(text);
    return contents;
}

static jint write_tag(JNIEnv *env, jstring apk, jstring tag, jstring contents) {
    char path[PATH_MAX];
    path_of(env, apk, tag, 1, path);
    FILE *f = fopen(path, "wb");
    if (!f) return SS_WRITEERROR;
    const char *text = contents ? (*env)->GetStringUTFChars(env, contents, NULL) : "";
    size_t len = strlen(text);
    int ok = fwrite(text, 1, len, f) == len;
    if (contents) (*env)->ReleaseStringUTFChars(env, contents, text);
    ok = fclose(f) == 0 && ok;
    return ok ? SS_SUCCESS : SS_WRITEERROR;
}

static jint delete_tag(JNIEnv *env, jstring apk, jstring tag) {
    char path[PATH_MAX];
    path_of(env, apk, tag, 0, path);
    return remove(path) == 0 || errno == ENOENT ? SS_SUCCESS : SS_WRITEERROR;
}

JNIEXPORT jstring JNICALL Java_com_gardatix_securestorage_SecureStorageWrapper_readApkCall(JNIEnv *env, jclass cls, jstring apk, jstring tag) {
    return read_tag(env, apk, tag);
}

JNIEXPORT jstring JNICALL Java_com_gardatix_securestorage_SecureStorageWrapper_readCall(JNIEnv *env, jclass cls, jstring tag) {
    return read_tag(env, NULL, tag);
}

JNIEXPORT jint JNICALL Java_com_gardatix_securestorage_SecureStorageWrapper_writeApkCall(JNIEnv *env, jclass cls, jstring apk, jstring tag, jstring contents) {
    return write_tag(env, apk, tag, contents);
}

JNIEXPORT jint JNICALL Java_com_gardatix_securestorage_SecureStorageWrapper_writeCall(JNIEnv *env, jclass cls, jstring tag, jstring contents) {
    return write_tag(env, NULL, tag, contents);
}

JNIEXPORT jint JNICALL Java_com_gardatix_securestorage_SecureStorageWrapper_deleteApkCall(JNIEnv *env, jclass cls, jstring apk, jstring tag) {
    return delete_tag(env, apk, tag);
}

JNIEXPORT jint JNICALL Java_com_gardatix_securestorage_SecureStorageWrapper_deleteCall(JNIEnv *env, jclass cls, jstring tag) {
    return delete_tag(env, NULL, tag);
}
