/* Shared by the two stand-in native libraries: status codes and reading and writing an
 * android.graphics.Bitmap's pixels through its Java methods, with the progress object's methods. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define STR_(x) #x
#define STR(x) STR_(x)
/* The companion variant has the same C signature (jclass is a jobject), so it aliases the static one. */
#define TWIN(n) __attribute__((alias(STR(PKG(n)))))
#define CH(p, s) ((int)((p) >> (s)) & 255)
enum { OK = 1, FAIL = -1, CANCELLED = -2, BAND = 64 };

typedef struct { JNIEnv *e; jobject progress; jmethodID width, height, get, set, report, cancelled; int last; } Job;

static int begin(Job *j, JNIEnv *e, jobject bitmap, jobject progress) {
    jclass b = (*e)->GetObjectClass(e, bitmap), p = (*e)->GetObjectClass(e, progress);
    *j = (Job) { e, progress, (*e)->GetMethodID(e, b, "getWidth", "()I"), (*e)->GetMethodID(e, b, "getHeight", "()I"),
        (*e)->GetMethodID(e, b, "getPixels", "([IIIIIII)V"), (*e)->GetMethodID(e, b, "setPixels", "([IIIIIII)V"),
        (*e)->GetMethodID(e, p, "report", "(I)V"), (*e)->GetMethodID(e, p, "isCancelled", "()Z"), -1 };
    return !(*e)->ExceptionCheck(e);
}

/* Gives a bitmap's size; 0 on a Java exception or an empty bitmap. */
static int dims(Job *j, jobject b, int *w, int *h) {
    JNIEnv *e = j->e;
    *w = (*e)->CallIntMethod(e, b, j->width);
    if ((*e)->ExceptionCheck(e)) return 0;
    *h = (*e)->CallIntMethod(e, b, j->height);
    return !(*e)->ExceptionCheck(e) && *w > 0 && *h > 0;
}

/* Copies all pixels between a bitmap and px, BAND rows at a time through one Java int array. */
static int pixels(Job *j, jobject bitmap, uint32_t *px, int w, int h, int write) {
    JNIEnv *e = j->e;
    jintArray band = (*e)->NewIntArray(e, w * BAND);
    int ok = band != NULL;
    for (int y = 0; ok && y < h; y += BAND) {
        int n = h - y < BAND ? h - y : BAND;
        jint *rows = (jint *) px + (size_t) y * w;
        if (write) (*e)->SetIntArrayRegion(e, band, 0, w * n, rows);
        (*e)->CallVoidMethod(e, bitmap, write ? j->set : j->get, band, 0, w, 0, y, w, n);
        ok = !(*e)->ExceptionCheck(e);
        if (ok && !write) (*e)->GetIntArrayRegion(e, band, 0, w * n, rows);
    }
    if (band) (*e)->DeleteLocalRef(e, band);
    return ok;
}

/* Reads a bitmap into a fresh buffer and gives its size; NULL on failure. */
static uint32_t *load(Job *j, jobject b, int *w, int *h) {
    if (!dims(j, b, w, h)) return NULL;
    uint32_t *px = malloc((size_t) *w * *h * 4);
    if (px && !pixels(j, b, px, *w, *h, 0)) { free(px); px = NULL; }
    return px;
}
