/*
 * Stand-in for the native image-HD library (the neural upscale, mask, depth and point-mask models
 * run over JNI). The same entry points do plain pixel work instead: a bilinear upscale ("photo"
 * adds a light sharpen), a foreground mask from the border colour, a depth cue from luminance and
 * height, and a colour flood fill from a tapped point. Pixels go through android.graphics.Bitmap's
 * Java methods; status 1 is success, -2 cancelled, -1 failure.
 */
#include "bitmap_job.h"
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define PKG(n) Java_vip_milkidc_imgcompress_imagehd_ImageHdNative_##n
#define CMP(n) Java_vip_milkidc_imgcompress_imagehd_ImageHdNative_00024Companion_##n
enum { TOLERANCE = 40 };

/* Reports percent once per change; 0 to go on, CANCELLED once isCancelled() is true, FAIL on a Java exception. */
static int tick(Job *j, int percent) {
    JNIEnv *e = j->e;
    if (percent != j->last) (*e)->CallVoidMethod(e, j->progress, j->report, j->last = percent);
    if ((*e)->ExceptionCheck(e)) return FAIL;
    jboolean stop = (*e)->CallBooleanMethod(e, j->progress, j->cancelled);
    return (*e)->ExceptionCheck(e) ? FAIL : stop ? CANCELLED : 0;
}

/* True when both model files exist as regular files in folder. */
static int models(JNIEnv *e, jstring folder, const char *a, const char *b) {
    const char *dir = (*e)->GetStringUTFChars(e, folder, NULL);
    char path[4096];
    struct stat st;
    int ok = dir != NULL;
    for (int k = 0; ok && k < 2; k++) {
        snprintf(path, sizeof path, "%s/%s", dir, k ? b : a);
        ok = stat(path, &st) == 0 && S_ISREG(st.st_mode);
    }
    if (dir) (*e)->ReleaseStringUTFChars(e, folder, dir);
    return ok;
}

static uint32_t sample(const uint32_t *px, int w, int h, float sx, float sy) {
    sx = sx < 0 ? 0 : sx > w - 1 ? w - 1 : sx;
    sy = sy < 0 ? 0 : sy > h - 1 ? h - 1 : sy;
    int x0 = (int) sx, y0 = (int) sy, x1 = x0 + (x0 < w - 1), y1 = y0 + (y0 < h - 1);
    float fx = sx - x0, fy = sy - y0;
    const uint32_t *r0 = px + (size_t) y0 * w, *r1 = px + (size_t) y1 * w;
    uint32_t out = 0;
    for (int s = 0; s < 32; s += 8) {
        float top = CH(r0[x0], s) + (CH(r0[x1], s) - CH(r0[x0], s)) * fx;
        float bottom = CH(r1[x0], s) + (CH(r1[x1], s) - CH(r1[x0], s)) * fx;
        out |= (uint32_t) (top + (bottom - top) * fy + 0.5f) << s;
    }
    return out;
}

/* Light unsharp mask on the colour channels: c + (c - mean of its 3x3 block) / 2. */
static int sharpen(uint32_t *px, int w, int h) {
    uint32_t *c = malloc((size_t) w * h * 4);
    if (!c) return 0;
    memcpy(c, px, (size_t) w * h * 4);
    for (int y = 0; y < h; y++)
        for (int x = 0; x < w; x++) {
            size_t i = (size_t) y * w + x;
            uint32_t out = c[i] & 0xFF000000u;
            for (int s = 0; s < 24; s += 8) {
                int sum = 0;
                for (int dy = -1; dy <= 1; dy++)
                    for (int dx = -1; dx <= 1; dx++) {
                        int yy = y + dy < 0 ? 0 : y + dy >= h ? h - 1 : y + dy, xx = x + dx < 0 ? 0 : x + dx >= w ? w - 1 : x + dx;
                        sum += CH(c[(size_t) yy * w + xx], s);
                    }
                int v = CH(c[i], s) + (9 * CH(c[i], s) - sum) / 18;
                out |= (uint32_t) (v < 0 ? 0 : v > 255 ? 255 : v) << s;
            }
            px[i] = out;
        }
    free(c);
    return 1;
}

static int upscale(Job *j, uint32_t *src, uint32_t *dst, int w, int h, int scale, int photo, int keepAlpha) {
    if (photo && !sharpen(src, w, h)) return FAIL;
    int ow = w * scale, oh = h * scale;
    for (int y = 0; y < oh; y++) {
        int t = y % 16 ? 0 : tick(j, 5 + 85 * y / oh);
        if (t) return t;
        for (int x = 0; x < ow; x++) {
            uint32_t c = sample(src, w, h, (x + 0.5f) / scale - 0.5f, (y + 0.5f) / scale - 0.5f);
            dst[(size_t) y * ow + x] = keepAlpha ? c : c | 0xFF000000u;
        }
    }
    return OK;
}

static int near(uint32_t a, uint32_t b) {
    for (int s = 0; s < 24; s += 8)
        if (abs(CH(a, s) - CH(b, s)) > TOLERANCE) return 0;
    return 1;
}

/* Grows the marked region m from the seeds q[0..n) over 4-neighbours whose colour is near ref. */
static void flood(const uint32_t *px, int w, int h, uint8_t *m, int *q, size_t n, uint32_t ref) {
    for (size_t head = 0; head < n; head++) {
        int i = q[head], x = i % w, y = i / w;
        int next[4] = { x > 0 ? i - 1 : -1, x < w - 1 ? i + 1 : -1, y > 0 ? i - w : -1, y < h - 1 ? i + w : -1 };
        for (int k = 0; k < 4; k++)
            if (next[k] >= 0 && !m[next[k]] && near(px[next[k]], ref)) { m[next[k]] = 1; q[n++] = next[k]; }
    }
}

/* White with alpha 255 where m equals inside, fully transparent elsewhere. */
static void paint(uint32_t *out, const uint8_t *m, size_t n, int inside) {
    for (size_t i = 0; i < n; i++) out[i] = m[i] == inside ? 0xFFFFFFFFu : 0;
}

/* Foreground mask: pixels not reachable from the border through colours near the mean border colour. */
static int segment(Job *j, const uint32_t *px, uint32_t *out, int w, int h) {
    size_t n = (size_t) w * h, b = 0, seeds = 0;
    uint8_t *m = calloc(n, 1);
    int *q = malloc(n * sizeof *q), status = FAIL;
    if (m && q) {
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x += y == 0 || y == h - 1 || w == 1 ? 1 : w - 1) q[b++] = y * w + x;
        double sum[3] = { 0, 0, 0 };
        for (size_t k = 0; k < b; k++)
            for (int s = 0; s < 3; s++) sum[s] += CH(px[q[k]], 8 * s);
        uint32_t ref = 0;
        for (int s = 0; s < 3; s++) ref |= (uint32_t) (sum[s] / b + 0.5) << 8 * s;
        for (size_t k = 0; k < b; k++)
            if (!m[q[k]] && near(px[q[k]], ref)) { m[q[k]] = 1; q[seeds++] = q[k]; }
        flood(px, w, h, m, q, seeds, ref);
        paint(out, m, n, 0);
        status = tick(j, 90);
        if (!status) status = OK;
    }
    free(m);
    free(q);
    return status;
}

JNIEXPORT jint JNICALL PKG(processBitmap)(JNIEnv *e, jobject self, jobject assets, jobject input, jobject output,
        jstring model, jint scale, jboolean keepAlpha, jobject progress) {
    Job j;
    int w = 0, h = 0, ow, oh, status = FAIL;
    const char *name = begin(&j, e, input, progress) ? (*e)->GetStringUTFChars(e, model, NULL) : NULL;
    if (!name) return FAIL;
    int photo = !strcmp(name, "photo"), mask = !strcmp(name, "mask-object") || !strcmp(name, "mask-portrait");
    int known = photo || mask || !strcmp(name, "quick");
    (*e)->ReleaseStringUTFChars(e, model, name);
    uint32_t *src = known ? load(&j, input, &w, &h) : NULL, *dst = NULL;
    if (src && scale >= 1 && (!mask || scale == 1) && dims(&j, output, &ow, &oh) && ow == w * scale && oh == h * scale
            && (dst = malloc((size_t) w * scale * h * scale * 4)))
        status = mask ? segment(&j, src, dst, w, h) : upscale(&j, src, dst, w, h, scale, photo, keepAlpha);
    if (status == OK && !pixels(&j, output, dst, w * scale, h * scale, 1)) status = FAIL;
    free(src);
    free(dst);
    return status;
}

JNIEXPORT jint JNICALL PKG(depthBitmap)(JNIEnv *e, jobject self, jobject input, jobject output, jstring folder, jobject progress) {
    Job j;
    int w, h, ow, oh, status = FAIL;
    if (!begin(&j, e, input, progress) || !models(e, folder, "dav2-small.param", "dav2-small.bin")) return FAIL;
    uint32_t *px = load(&j, input, &w, &h);
    if (px && dims(&j, output, &ow, &oh) && ow == w && oh == h && !(status = tick(&j, 30))) {
        /* Brighter means nearer: bright pixels and pixels low in the frame count as close. */
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                uint32_t c = px[(size_t) y * w + x];
                int g = (int) (0.6f * (0.299f * CH(c, 16) + 0.587f * CH(c, 8) + 0.114f * CH(c, 0)) + 0.4f * 255 * y / (h > 1 ? h - 1 : 1) + 0.5f);
                px[(size_t) y * w + x] = 0xFF000000u | (uint32_t) g << 16 | (uint32_t) g << 8 | (uint32_t) g;
            }
        status = tick(&j, 80);
        if (!status) status = pixels(&j, output, px, w, h, 1) ? OK : FAIL;
    }
    free(px);
    return status;
}

JNIEXPORT jint JNICALL PKG(pointBitmap)(JNIEnv *e, jobject self, jobject input, jobject output, jstring folder,
        jfloat x, jfloat y, jobject progress) {
    Job j;
    int w, h, ow, oh, status = FAIL;
    if (!begin(&j, e, input, progress) || !models(e, folder, "magictouch.param", "magictouch.bin")) return FAIL;
    uint32_t *px = load(&j, input, &w, &h);
    size_t n = (size_t) w * h;
    uint8_t *m = px ? calloc(n, 1) : NULL;
    int *q = px ? malloc(n * sizeof *q) : NULL;
    if (m && q && x >= 0 && x <= 1 && y >= 0 && y <= 1 && dims(&j, output, &ow, &oh) && ow == w && oh == h && !(status = tick(&j, 30))) {
        int i = (int) (y * (h - 1) + 0.5f) * w + (int) (x * (w - 1) + 0.5f);
        m[i] = 1;
        q[0] = i;
        flood(px, w, h, m, q, 1, px[i]);
        paint(px, m, n, 1);
        status = tick(&j, 80);
        if (!status) status = pixels(&j, output, px, w, h, 1) ? OK : FAIL;
    }
    free(px);
    free(m);
    free(q);
    return status;
}

JNIEXPORT jint JNICALL CMP(processBitmap)(JNIEnv *, jobject, jobject, jobject, jobject, jstring, jint, jboolean, jobject) TWIN(processBitmap);
JNIEXPORT jint JNICALL CMP(depthBitmap)(JNIEnv *, jobject, jobject, jobject, jstring, jobject) TWIN(depthBitmap);
JNIEXPORT jint JNICALL CMP(pointBitmap)(JNIEnv *, jobject, jobject, jobject, jstring, jfloat, jfloat, jobject) TWIN(pointBitmap);
