/*
 * Native side of hu.welralio.utils.RLE: run-length encoded byte files.
 *
 * Format: uint32 big-endian decoded length L, then (count, byte) pairs, count 1..255, whose
 * counts add up to exactly L. An empty array is the 4 bytes 00 00 00 00.
 * write(path, data, length) encodes data[0..length) (written to path.tmp, then renamed, so a
 * failed write leaves any old file alone; it throws ArrayIndexOutOfBoundsException if length is
 * outside 0..data.length). size(path) is L, read(path, result) decodes into result and returns L;
 * both return -1 for a missing or malformed file, and read also when result is shorter than L.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* Decodes path; with out == NULL only validates. Returns L, or -1. */
static long rle_decode(const char *path, unsigned char *out, long cap)
{
    FILE *f = fopen(path, "rb");
    if (!f) return -1;
    unsigned char h[4], pair[2];
    long len = -1, done = 0;
    if (fread(h, 1, 4, f) == 4) {
        unsigned long l = ((unsigned long)h[0] << 24) | (h[1] << 16) | (h[2] << 8) | h[3];
        if (l <= 0x7FFFFFFF && (!out || (long)l <= cap)) {
            while (done < (long)l && fread(pair, 1, 2, f) == 2 && pair[0] && pair[0] <= l - done) {
                if (out) memset(out + done, pair[1], pair[0]);
                done += pair[0];
            }
            if (done == (long)l && fgetc(f) == EOF && !ferror(f)) len = (long)l;
        }
    }
    fclose(f);
    return len;
}

JNIEXPORT void JNICALL
Java_hu_welralio_utils_RLE_write(JNIEnv *env, jclass cls, jstring path, jbyteArray data, jint length)
{
    if (!path || !data) return;
    if (length < 0 || length > (*env)->GetArrayLength(env, data)) {
        jclass e = (*env)->FindClass(env, "java/lang/ArrayIndexOutOfBoundsException");
        if (e) (*env)->ThrowNew(env, e, "RLE.write: length out of range");
        return;
    }
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    jbyte *d = p ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
    char *tmp = d ? malloc(strlen(p) + 5) : NULL;
    unsigned char *buf = tmp ? malloc(4 + 2 * (size_t)length) : NULL;
    if (buf) {
        size_t n = 4;
        buf[0] = length >> 24; buf[1] = length >> 16; buf[2] = length >> 8; buf[3] = length;
        for (jint i = 0; i < length;) {
            jint run = 1;
            while (i + run < length && run < 255 && d[i + run] == d[i]) run++;
            buf[n++] = (unsigned char)run;
            buf[n++] = (unsigned char)d[i];
            i += run;
        }
        sprintf(tmp, "%s.tmp", p);
        FILE *f = fopen(tmp, "wb");
        int ok = f && fwrite(buf, 1, n, f) == n;
        if (f) ok = !fclose(f) && ok;
        if (!ok || rename(tmp, p)) remove(tmp);
    }
    free(buf); free(tmp);
    if (d) (*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT jint JNICALL
Java_hu_welralio_utils_RLE_size(JNIEnv *env, jclass cls, jstring path)
{
    if (!path) return -1;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (!p) return -1;
    long n = rle_decode(p, NULL, 0);
    (*env)->ReleaseStringUTFChars(env, path, p);
    return (jint)n;
}

JNIEXPORT jint JNICALL
Java_hu_welralio_utils_RLE_read(JNIEnv *env, jclass cls, jstring path, jbyteArray result)
{
    if (!path || !result) return -1;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (!p) return -1;
    long n = rle_decode(p, NULL, 0);   /* validate first, so a bad file leaves result alone */
    if (n > (*env)->GetArrayLength(env, result)) n = -1;
    jbyte *r = n > 0 ? (*env)->GetByteArrayElements(env, result, NULL) : NULL;
    if (r) {
        n = rle_decode(p, (unsigned char *)r, n);
        (*env)->ReleaseByteArrayElements(env, result, r, n < 0 ? JNI_ABORT : 0);
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
    return (jint)n;
}
