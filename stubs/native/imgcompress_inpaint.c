/*
 * Stand-in for the native inpainting library (a diffusion model run over JNI). generateBitmap
 * instead scales the input to the output size and fills the masked area from its surroundings by
 * repeated neighbour averaging, with a tiny jitter drawn from the seed. Pixels go through
 * android.graphics.Bitmap's Java methods; status 1 is success, -2 cancelled, -1 failure.
 */
#include "bitmap_job.h"
#include <stdatomic.h>
#include <stdint.h>
#include <stdlib.h>
#include <sys/stat.h>

#define PKG(n) Java_vip_milkidc_imgcompress_inpaint_InpaintNative_##n
#define CMP(n) Java_vip_milkidc_imgcompress_inpaint_InpaintNative_00024Companion_##n

/* Set by cancelNative, cleared when a generateBitmap starts. */
static atomic_int stop;

/* Reports percent once per change; 0 to go on, CANCELLED on either cancel signal, FAIL on a Java exception. */
static int tick(Job *j, int percent) {
    JNIEnv *e = j->e;
    if (percent != j->last) (*e)->CallVoidMethod(e, j->progress, j->report, j->last = percent);
    if ((*e)->ExceptionCheck(e)) return FAIL;
    jboolean cancelled = (*e)->CallBooleanMethod(e, j->progress, j->cancelled);
    return (*e)->ExceptionCheck(e) ? FAIL : cancelled || atomic_load(&stop) ? CANCELLED : 0;
}

/* One Gauss-Seidel pass over the hole pixels (forward or backward): each becomes the mean of its 4-neighbours. */
static void sweep(float *c, const uint8_t *hole, int w, int h, int back) {
    size_t n = (size_t) w * h;
    for (size_t t = 0; t < n; t++) {
        size_t i = back ? n - 1 - t : t, nb[4];
        int x = i % w, y = i / w, k = 0;
        if (!hole[i]) continue;
        if (x > 0) nb[k++] = i - 1;
        if (x < w - 1) nb[k++] = i + 1;
        if (y > 0) nb[k++] = i - w;
        if (y < h - 1) nb[k++] = i + w;
        for (int ch = 0; k && ch < 3; ch++) {
            float sum = 0;
            for (int m = 0; m < k; m++) sum += c[3 * nb[m] + ch];
            c[3 * i + ch] = sum / k;
        }
    }
}

/* Fills output from input (nearest scaling) and rebuilds the pixels the mask marks (opaque and bright). */
static int inpaint(Job *j, const uint32_t *in, int iw, int ih, const uint32_t *mk, int mw, int mh,
        uint32_t *out, float *c, uint8_t *hole, int w, int h, uint64_t seed, int steps) {
    size_t n = (size_t) w * h, known = 0;
    double sum[3] = { 0, 0, 0 };
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            size_t i = (size_t) y * w + x;
            uint32_t p = in[(size_t) (y * ih / h) * iw + x * iw / w], q = mk[(size_t) (y * mh / h) * mw + x * mw / w];
            hole[i] = CH(q, 24) >= 128 && CH(q, 16) + CH(q, 8) + CH(q, 0) >= 384;
            for (int ch = 0; ch < 3; ch++) c[3 * i + ch] = CH(p, 16 - 8 * ch);
            for (int ch = 0; ch < 3 && !hole[i]; ch++) sum[ch] += c[3 * i + ch];
            known += !hole[i];
        }
    /* Holes start from the mean known colour, then the passes blend them into their borders. */
    for (size_t i = 0; i < n && known; i++)
        for (int ch = 0; ch < 3 && hole[i]; ch++) c[3 * i + ch] = sum[ch] / known;
    for (int s = 0; s < steps; s++) {
        int t = tick(j, 10 + 85 * s / steps);
        if (t) return t;
        sweep(c, hole, w, h, 0);
        sweep(c, hole, w, h, 1);
    }
    uint64_t r = seed * 6364136223846793005u + 1442695040888963407u;
    for (size_t i = 0; i < n; i++) {
        uint32_t p = 0xFF000000u;
        for (int ch = 0; ch < 3; ch++) {
            int jitter = 0;
            if (hole[i]) {
                r ^= r << 13, r ^= r >> 7, r ^= r << 17;
                jitter = (int) (r % 5) - 2;
            }
            int v = (int) (c[3 * i + ch] + 0.5f) + jitter;
            p |= (uint32_t) (v < 0 ? 0 : v > 255 ? 255 : v) << (16 - 8 * ch);
        }
        out[i] = p;
    }
    return OK;
}

JNIEXPORT void JNICALL PKG(cancelNative)(JNIEnv *e, jobject self) {
    atomic_store(&stop, 1);
}

JNIEXPORT jint JNICALL PKG(generateBitmap)(JNIEnv *e, jobject self, jobject input, jobject mask, jobject output,
        jstring model, jstring prompt, jlong seed, jint steps, jobject progress) {
    Job j;
    struct stat st;
    int iw, ih, mw, mh, w, h, status = FAIL;
    atomic_store(&stop, 0);
    const char *path = begin(&j, e, input, progress) ? (*e)->GetStringUTFChars(e, model, NULL) : NULL;
    if (!path) return FAIL;
    int present = stat(path, &st) == 0 && S_ISREG(st.st_mode);
    (*e)->ReleaseStringUTFChars(e, model, path);
    if (!present || steps < 1 || !dims(&j, output, &w, &h)) return FAIL;
    uint32_t *in = load(&j, input, &iw, &ih), *mk = in ? load(&j, mask, &mw, &mh) : NULL;
    uint32_t *out = malloc((size_t) w * h * 4);
    float *c = malloc((size_t) w * h * 3 * sizeof *c);
    uint8_t *hole = malloc((size_t) w * h);
    if (in && mk && out && c && hole && !(status = tick(&j, 5)))
        status = inpaint(&j, in, iw, ih, mk, mw, mh, out, c, hole, w, h, (uint64_t) seed, steps);
    if (status == OK && !pixels(&j, output, out, w, h, 1)) status = FAIL;
    free(in);
    free(mk);
    free(out);
    free(c);
    free(hole);
    return status;
}

JNIEXPORT void JNICALL CMP(cancelNative)(JNIEnv *, jobject) TWIN(cancelNative);
JNIEXPORT jint JNICALL CMP(generateBitmap)(JNIEnv *, jobject, jobject, jobject, jobject, jstring, jstring, jlong, jint, jobject) TWIN(generateBitmap);
