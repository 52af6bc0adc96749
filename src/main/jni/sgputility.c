/*
 * Native part of com.solrodex.sgp.SgpUtility.
 * Files are kept as plain text: <dir>/<key>.<mode>, where dir is the app's files directory or the
 * external storage directory, and key defaults to ".sgpdata" (the external default file is shared
 * by every app of the platform).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define DEFAULT_KEY ".sgpdata"

static jobject call_object(JNIEnv *env, jobject obj, const char *cls, const char *name, const char *sig)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c == NULL) return NULL;
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    if (m == NULL) return NULL;
    jobject r = (*env)->CallObjectMethod(env, obj, m);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return r;
}

static jstring static_string_field(JNIEnv *env, const char *cls, const char *name)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c == NULL) return NULL;
    jfieldID f = (*env)->GetStaticFieldID(env, c, name, "Ljava/lang/String;");
    if (f == NULL) return NULL;
    return (jstring) (*env)->GetStaticObjectField(env, c, f);
}

/* Copies a Java string into buf; an absent string gives def. */
static void copy_string(JNIEnv *env, jstring s, const char *def, char *buf, size_t size)
{
    const char *chars;
    if (s == NULL) {
        snprintf(buf, size, "%s", def);
        return;
    }
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

/* Builds the file path; returns 0 on success. */
static int file_path(JNIEnv *env, jobject ctx, jstring key, jboolean isExternal, jint mode, char *buf, size_t size)
{
    jobject dir;
    char dirbuf[1024], keybuf[256];
    if (isExternal) {
        jclass envClass = (*env)->FindClass(env, "android/os/Environment");
        jmethodID m = (*env)->GetStaticMethodID(env, envClass, "getExternalStorageDirectory", "()Ljava/io/File;");
        dir = (*env)->CallStaticObjectMethod(env, envClass, m);
    } else {
        dir = call_object(env, ctx, "android/content/Context", "getFilesDir", "()Ljava/io/File;");
    }
    if ((*env)->ExceptionCheck(env) || dir == NULL) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    copy_string(env, (jstring) call_object(env, dir, "java/io/File", "getAbsolutePath", "()Ljava/lang/String;"), "", dirbuf, sizeof dirbuf);
    copy_string(env, key, DEFAULT_KEY, keybuf, sizeof keybuf);
    if (dirbuf[0] == '\0' || strchr(keybuf, '/') != NULL) return -1;
    snprintf(buf, size, "%s/%s.%d", dirbuf, keybuf, (int) mode);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_solrodex_sgp_SgpUtility_nativeWriteFile(JNIEnv *env, jclass clazz, jobject ctx, jstring key, jboolean isExternal, jint mode, jstring data)
{
    char path[1400];
    const char *chars;
    FILE *fp;
    int ok;
    if (data == NULL || file_path(env, ctx, key, isExternal, mode, path, sizeof path) != 0) return -1;
    fp = fopen(path, "wb");
    if (fp == NULL) return -1;
    chars = (*env)->GetStringUTFChars(env, data, NULL);
    ok = fwrite(chars, 1, strlen(chars), fp) == strlen(chars);
    (*env)->ReleaseStringUTFChars(env, data, chars);
    return (fclose(fp) == 0 && ok) ? 0 : -1;
}

JNIEXPORT jstring JNICALL
Java_com_solrodex_sgp_SgpUtility_nativeReadFile(JNIEnv *env, jclass clazz, jobject ctx, jstring key, jboolean isExternal, jint mode)
{
    char path[1400];
    FILE *fp;
    char *text;
    long size;
    jstring result;
    if (file_path(env, ctx, key, isExternal, mode, path, sizeof path) != 0) return NULL;
    fp = fopen(path, "rb");
    if (fp == NULL) return NULL;
    fseek(fp, 0, SEEK_END);
    size = ftell(fp);
    fseek(fp, 0, SEEK_SET);
    text = malloc(size + 1);
    if (text == NULL) {
        fclose(fp);
        return NULL;
    }
    size = (long) fread(text, 1, size, fp);
    text[size] = '\0';
    fclose(fp);
    result = (*env)->NewStringUTF(env, text);
    free(text);
    return result;
}

JNIEXPORT jint JNICALL
Java_com_solrodex_sgp_SgpUtility_nativeDeleteFile(JNIEnv *env, jclass clazz, jobject ctx, jstring key, jboolean isExternal, jint mode)
{
    char path[1400];
    if (file_path(env, ctx, key, isExternal, mode, path, sizeof path) != 0) return -1;
    return remove(path) == 0 ? 0 : -1;
}

/* NETWORK_TEST setting of SgpConfig: 1 when it is "1" or "true". */
JNIEXPORT jint JNICALL
Java_com_solrodex_sgp_SgpUtility_nativeCheckNT(JNIEnv *env, jclass clazz, jobject ctx)
{
    char value[16];
    jclass cfgClass = (*env)->FindClass(env, "com/solrodex/sgp/SgpConfig");
    jmethodID getInstance = (*env)->GetStaticMethodID(env, cfgClass, "getInstance", "(Landroid/content/Context;)Lcom/solrodex/sgp/SgpConfig;");
    jobject cfg = (*env)->CallStaticObjectMethod(env, cfgClass, getInstance, ctx);
    jmethodID getValue = (*env)->GetMethodID(env, cfgClass, "getValue", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring v;
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    v = (jstring) (*env)->CallObjectMethod(env, cfg, getValue, (*env)->NewStringUTF(env, "NETWORK_TEST"));
    copy_string(env, v, "", value, sizeof value);
    return (strcmp(value, "1") == 0 || strcmp(value, "true") == 0) ? 1 : 0;
}

/* "<package> (Android <release>; <model>)" */
JNIEXPORT jstring JNICALL
Java_com_solrodex_sgp_SgpUtility_nativeGetUserAgent(JNIEnv *env, jclass clazz, jobject ctx)
{
    char pkg[256], release[64], model[128], buf[512];
    copy_string(env, (jstring) call_object(env, ctx, "android/content/Context", "getPackageName", "()Ljava/lang/String;"), "", pkg, sizeof pkg);
    copy_string(env, static_string_field(env, "android/os/Build$VERSION", "RELEASE"), "", release, sizeof release);
    copy_string(env, static_string_field(env, "android/os/Build", "MODEL"), "", model, sizeof model);
    snprintf(buf, sizeof buf, "%s (Android %s; %s)", pkg, release, model);
    return (*env)->NewStringUTF(env, buf);
}
