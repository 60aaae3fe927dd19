/*
 * Stand-in for the native preview renderer behind com.rd.recorder.GL2Renderer, which cannot be had.
 * It draws nothing: it keeps m_nNativeHandle, hands out texture names, accepts non-empty filters and
 * prints one line per call through System.out, so a run shows what reached the renderer.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define FN(name) JNICALL Java_com_rd_recorder_GL2Renderer_##name

static int lastTexture = 0;

static void say(JNIEnv *env, const char *fmt, ...) {
    char line[1024] = "gl2renderer ";
    va_list args;
    va_start(args, fmt);
    vsnprintf(line + strlen(line), sizeof(line) - strlen(line), fmt, args);
    va_end(args);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
            (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

/* An int array element by element, or "null". */
static const char *ints(JNIEnv *env, jintArray array, char *text, size_t size) {
    if (array == NULL) {
        return "null";
    }
    jsize n = (*env)->GetArrayLength(env, array);
    jint *values = (*env)->GetIntArrayElements(env, array, NULL);
    text[0] = '\0';
    for (jsize i = 0; i < n; i++) {
        snprintf(text + strlen(text), size - strlen(text), i ? ",%d" : "%d", values[i]);
    }
    (*env)->ReleaseIntArrayElements(env, array, values, JNI_ABORT);
    return text;
}

/* A float array as its length, or "null". */
static const char *floats(JNIEnv *env, jfloatArray array, char *text, size_t size) {
    if (array == NULL) {
        return "null";
    }
    snprintf(text, size, "%d", (*env)->GetArrayLength(env, array));
    return text;
}

/* A bitmap as WxH, or "null". */
static const char *bitmap(JNIEnv *env, jobject bmp, char *text, size_t size) {
    if (bmp == NULL) {
        return "null";
    }
    jclass type = (*env)->GetObjectClass(env, bmp);
    snprintf(text, size, "%dx%d",
             (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, type, "getWidth", "()I")),
             (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, type, "getHeight", "()I")));
    return text;
}

static void setHandle(JNIEnv *env, jobject self, jint handle) {
    (*env)->SetIntField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "m_nNativeHandle", "I"), handle);
}

JNIEXPORT jint FN(initilize)(JNIEnv *env, jobject self) {
    lastTexture++;
    setHandle(env, self, lastTexture);
    say(env, "initilize texture=%d", lastTexture);
    return lastTexture;
}

JNIEXPORT jint FN(setCameraTarget)(JNIEnv *env, jobject self, jboolean normalized, jfloat left, jfloat top,
                                   jfloat right, jfloat bottom) {
    say(env, "setCameraTarget normalized=%d rect=%g,%g,%g,%g", normalized, left, top, right, bottom);
    return 0;
}

JNIEXPORT void FN(setCameraTargetOffset)(JNIEnv *env, jobject self, jfloat offset) {
    say(env, "setCameraTargetOffset offset=%g", offset);
}

JNIEXPORT jint FN(initilizeConfiguration)(JNIEnv *env, jobject self, jintArray viewport, jint rotation,
                                          jint outWidth, jint outHeight) {
    char text[256];
    say(env, "initilizeConfiguration viewport=%s rotation=%d size=%dx%d", ints(env, viewport, text, sizeof(text)),
        rotation, outWidth, outHeight);
    return 0;
}

JNIEXPORT void FN(initilizeCustomFrameBmp)(JNIEnv *env, jobject self, jobject bmp) {
    char text[32];
    say(env, "initilizeCustomFrameBmp bitmap=%s", bitmap(env, bmp, text, sizeof(text)));
}

JNIEXPORT void FN(initilizeAlienMaskBmp)(JNIEnv *env, jobject self, jobject bmp) {
    char text[32];
    say(env, "initilizeAlienMaskBmp bitmap=%s", bitmap(env, bmp, text, sizeof(text)));
}

JNIEXPORT void FN(renderFrameFace)(JNIEnv *env, jobject self, jobject bmp) {
    char text[32];
    say(env, "renderFrameFace bitmap=%s", bitmap(env, bmp, text, sizeof(text)));
}

JNIEXPORT void FN(renderOSD)(JNIEnv *env, jobject self, jobject bmp, jint x, jint y) {
    char text[32];
    say(env, "renderOSD bitmap=%s at=%d,%d", bitmap(env, bmp, text, sizeof(text)), x, y);
}

JNIEXPORT jint FN(initilizeFilter)(JNIEnv *env, jobject self, jint id, jbyteArray vcode) {
    jsize n = (*env)->GetArrayLength(env, vcode);
    say(env, "initilizeFilter id=%d bytes=%d", id, n);
    return n > 0 ? id : -1;
}

JNIEXPORT jint FN(initilizeFilterLookup)(JNIEnv *env, jobject self, jint lookupIndex, jbyteArray lookup) {
    jsize n = (*env)->GetArrayLength(env, lookup);
    say(env, "initilizeFilterLookup index=%d bytes=%d", lookupIndex, n);
    return n > 0 ? lookupIndex : -1;
}

JNIEXPORT jint FN(renderPreivewData)(JNIEnv *env, jobject self, jintArray textureIds, jintArray secondTextureIds,
                                     jdouble scale, jfloatArray textureMatrix, jint renderMode, jint texture, jint renderFlag,
                                     jfloatArray previewMatrix) {
    char first[256], second[256], matrix[16], preview[16];
    say(env, "renderPreivewData textureIds=%s second=%s scale=%g matrix=%s mode=%d texture=%d flag=%d preview=%s",
        ints(env, textureIds, first, sizeof(first)), ints(env, secondTextureIds, second, sizeof(second)), scale,
        floats(env, textureMatrix, matrix, sizeof(matrix)), renderMode, texture, renderFlag,
        floats(env, previewMatrix, preview, sizeof(preview)));
    return 0;
}

JNIEXPORT jint FN(initPlayer)(JNIEnv *env, jobject self, jobjectArray mediaPlayer) {
    jsize n = (*env)->GetArrayLength(env, mediaPlayer);
    say(env, "initPlayer players=%d", n);
    return n;
}

JNIEXPORT void FN(setFacingFrontCamera)(JNIEnv *env, jobject self, jboolean front, jint rotation) {
    say(env, "setFacingFrontCamera front=%d rotation=%d", front, rotation);
}

JNIEXPORT void FN(release)(JNIEnv *env, jobject self) {
    setHandle(env, self, 0);
    say(env, "release");
}
