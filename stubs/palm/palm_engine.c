/*
 * Stand-in for the palm engine, the vendor's native library, which can't be had here.
 * It implements PalmNative's JNI functions with a plain rule worked out from each frame's
 * brightness. The Maven build compiles it with gcc for this machine; the runner and the tests
 * serve it to NativeLibStore from an HTTP server on 127.0.0.1.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define GRID 8          /* the capture is made from a GRID x GRID brightness grid */
#define BRIGHT 128      /* a pixel at or above this is bright */
#define STEADY_FRAMES 3 /* steady frames in a row before a capture is ready */

typedef struct { uint64_t digest; } engine_t;
typedef struct { uint8_t grid[GRID * GRID]; int valid; } detected_t;
typedef struct { int steady; } capture_status_t;

static int last_create_status = 0;

static uint64_t fnv(uint64_t h, const void *data, size_t n) {
    const uint8_t *p = data;
    while (n--) { h ^= *p++; h *= 1099511628211ULL; }
    return h;
}

#define FN(name) JNICALL Java_org_fensatra_sdk_PalmNative_##name

JNIEXPORT jlong FN(nativeCreate)(JNIEnv *env, jobject self, jbyteArray model) {
    jsize n = model ? (*env)->GetArrayLength(env, model) : 0;
    if (n == 0) { last_create_status = 0x12; return 0; }
    jbyte *bytes = (*env)->GetByteArrayElements(env, model, NULL);
    engine_t *e = malloc(sizeof *e);
    e->digest = fnv(1469598103934665603ULL, bytes, (size_t) n);
    (*env)->ReleaseByteArrayElements(env, model, bytes, JNI_ABORT);
    last_create_status = 0;
    return (jlong) (intptr_t) e;
}

JNIEXPORT jlong FN(nativeCreatePalmDetected)(JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) calloc(1, sizeof(detected_t));
}

JNIEXPORT jlong FN(nativeCreatePalmCaptureStatus)(JNIEnv *env, jobject self) {
    return (jlong) (intptr_t) calloc(1, sizeof(capture_status_t));
}

JNIEXPORT void FN(nativeFreePalmDetected)(JNIEnv *env, jobject self, jlong ptr) { free((void *) (intptr_t) ptr); }

JNIEXPORT void FN(nativeFreePalmCaptureStatus)(JNIEnv *env, jobject self, jlong ptr) { free((void *) (intptr_t) ptr); }

JNIEXPORT void FN(nativeDestroy)(JNIEnv *env, jobject self, jlong handle, jint timeoutMs) { free((void *) (intptr_t) handle); }

JNIEXPORT jboolean FN(nativeIsCreateFromStubAvailable)(JNIEnv *env, jobject self) { return JNI_TRUE; }

JNIEXPORT jint FN(nativeLastCreateFromStubStatus)(JNIEnv *env, jobject self) { return last_create_status; }

/* Grids the frame, reports the adjustment and the brighter half, and counts steady frames. */
JNIEXPORT void FN(nativeProcessFrame)(JNIEnv *env, jobject self, jlong handle, jlong detected,
        jlong status, jbyteArray frame, jint width, jint height, jint rowStride, jobject callback) {
    detected_t *d = (detected_t *) (intptr_t) detected;
    capture_status_t *s = (capture_status_t *) (intptr_t) status;
    if (width <= 0 || height <= 0 || (*env)->GetArrayLength(env, frame) < (jlong) rowStride * (height - 1) + width) return;
    uint8_t *px = (uint8_t *) (*env)->GetByteArrayElements(env, frame, NULL);
    uint64_t sums[GRID * GRID] = {0}, counts[GRID * GRID] = {0};
    int64_t bright = 0, brightLeft = 0;
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            uint8_t v = px[(int64_t) y * rowStride + x];
            int cell = (y * GRID / height) * GRID + x * GRID / width;
            sums[cell] += v;
            counts[cell]++;
            if (v >= BRIGHT) { bright++; if (x < width / 2) brightLeft++; }
        }
    }
    (*env)->ReleaseByteArrayElements(env, frame, (jbyte *) px, JNI_ABORT);
    for (int i = 0; i < GRID * GRID; i++) d->grid[i] = counts[i] ? (uint8_t) (sums[i] / counts[i]) : 0;
    d->valid = 1;

    int64_t total = (int64_t) width * height;
    /* 1: move closer (under 15 % bright), 2: move back (over 85 %), 0: hold still */
    int adjustment = bright * 100 < total * 15 ? 1 : bright * 100 > total * 85 ? 2 : 0;
    int scanSide = brightLeft >= bright - brightLeft ? 0 : 1;
    s->steady = adjustment == 0 ? s->steady + 1 : 0;

    jclass cls = (*env)->GetObjectClass(env, callback);
    (*env)->CallVoidMethod(env, callback, (*env)->GetMethodID(env, cls, "onAdjustment", "(IIII[J)V"),
            adjustment, scanSide, -1, 0, NULL);
    if (s->steady >= STEADY_FRAMES && !(*env)->ExceptionCheck(env))
        (*env)->CallVoidMethod(env, callback, (*env)->GetMethodID(env, cls, "onCaptureReady", "()V"));
}

/* The capture of the last processed frame: its grid mixed with the model digest, hand and nonce. */
JNIEXPORT jbyteArray FN(nativeCaptureFrame)(JNIEnv *env, jobject self, jlong handle, jlong detected,
        jstring hand, jstring nonce) {
    engine_t *e = (engine_t *) (intptr_t) handle;
    detected_t *d = (detected_t *) (intptr_t) detected;
    if (!d->valid) return NULL;
    const char *h = (*env)->GetStringUTFChars(env, hand, NULL);
    const char *n = (*env)->GetStringUTFChars(env, nonce, NULL);
    uint64_t k = fnv(fnv(fnv(1469598103934665603ULL, &e->digest, sizeof e->digest), h, strlen(h)), n, strlen(n));
    (*env)->ReleaseStringUTFChars(env, hand, h);
    (*env)->ReleaseStringUTFChars(env, nonce, n);
    jbyte out[GRID * GRID];
    for (int i = 0; i < GRID * GRID; i++) {
        k = k * 6364136223846793005ULL + 1442695040888963407ULL;
        out[i] = (jbyte) (d->grid[i] ^ (uint8_t) (k >> 56));
    }
    jbyteArray result = (*env)->NewByteArray(env, GRID * GRID);
    (*env)->SetByteArrayRegion(env, result, 0, GRID * GRID, out);
    return result;
}
