/*
 * Native side of hu.welralio.utils.RAAReader: random access to a block-compressed map file.
 *
 * Format (all integers big-endian):
 *   0   4 bytes  magic "RAA1"  (so the file never starts with "mapsforge binary osm")
 *   4   uint32   block size B: uncompressed bytes per block (1 .. 64 MiB)
 *   8   uint64   uncompressed length L
 *   16  uint32   block count N = ceil(L / B)
 *   20  uint64[N+1] offsets from the start of the file; block i is bytes off[i]..off[i+1]-1,
 *                off[0] = 28 + 8N, off[N] = end of the blocks
 *   then the blocks: each a zlib stream (RFC 1950) of B uncompressed bytes, the last L-(N-1)B.
 * The reader keeps one decompressed block; seek decompresses only the block it lands in and
 * read continues into the following blocks as needed. A file that cannot be opened or has a
 * bad header leaves the handle 0: length() is then 0 and read() -1. bufferSize is accepted for
 * compatibility and not needed. Like RandomAccessFile, one reader is not for concurrent use.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>
#include <zlib.h>

typedef struct {
    int fd;
    uint32_t bs, nblocks;
    uint64_t len, pos;
    uint64_t *off;
    unsigned char *block, *cbuf;   /* decompressed block, compressed input buffer */
    int64_t cached;                /* index of the block in `block`, -1 for none */
} Raa;

static uint64_t be(const unsigned char *p, int n)
{
    uint64_t v = 0;
    while (n--) v = (v << 8) | *p++;
    return v;
}

static int pread_full(int fd, void *buf, size_t n, uint64_t at)
{
    size_t done = 0;
    while (done < n) {
        ssize_t r = pread(fd, (char *)buf + done, n - done, (off_t)(at + done));
        if (r <= 0) return 0;
        done += r;
    }
    return 1;
}

static void raa_free(Raa *r)
{
    if (r->fd >= 0) close(r->fd);
    free(r->off); free(r->block); free(r->cbuf); free(r);
}

static Raa *raa_open(const char *path)
{
    unsigned char h[20];
    struct stat st;
    Raa *r = calloc(1, sizeof *r);
    if (!r) return NULL;
    r->cached = -1;
    r->fd = open(path, O_RDONLY);
    if (r->fd < 0 || fstat(r->fd, &st) || !pread_full(r->fd, h, 20, 0) || memcmp(h, "RAA1", 4))
        goto fail;
    r->bs = (uint32_t)be(h + 4, 4);
    r->len = be(h + 8, 8);
    r->nblocks = (uint32_t)be(h + 16, 4);
    if (r->bs == 0 || r->bs > (64u << 20) || r->nblocks != (r->len + r->bs - 1) / r->bs ||
        28 + 8 * (uint64_t)r->nblocks > (uint64_t)st.st_size)
        goto fail;
    size_t tn = (size_t)r->nblocks + 1;
    unsigned char *t = malloc(tn * 8);
    r->off = malloc(tn * sizeof(uint64_t));
    if (!t || !r->off || !pread_full(r->fd, t, tn * 8, 20)) { free(t); goto fail; }
    uint64_t maxc = 0;
    for (size_t i = 0; i < tn; i++) {
        r->off[i] = be(t + 8 * i, 8);
        if (i && r->off[i] - r->off[i - 1] > maxc) maxc = r->off[i] - r->off[i - 1];
    }
    free(t);
    if (r->off[0] != 20 + 8 * tn || r->off[tn - 1] > (uint64_t)st.st_size) goto fail;
    for (size_t i = 1; i < tn; i++) if (r->off[i] < r->off[i - 1]) goto fail;
    if (maxc > 2 * (uint64_t)r->bs + 1024) goto fail;   /* zlib never grows data that much */
    r->block = malloc(r->bs);
    r->cbuf = malloc(maxc ? maxc : 1);
    if (!r->block || !r->cbuf) goto fail;
    return r;
fail:
    raa_free(r);
    return NULL;
}

/* Makes block i the cached one; returns 0 on a read or decompression error. */
static int raa_load(Raa *r, uint64_t i)
{
    if ((int64_t)i == r->cached) return 1;
    r->cached = -1;
    uint64_t clen = r->off[i + 1] - r->off[i];
    uLongf want = (uLongf)(i + 1 < r->nblocks ? r->bs : r->len - i * r->bs), got = want;
    if (!pread_full(r->fd, r->cbuf, clen, r->off[i]) ||
        uncompress(r->block, &got, r->cbuf, (uLong)clen) != Z_OK || got != want)
        return 0;
    r->cached = (int64_t)i;
    return 1;
}

static jfieldID handle_field(JNIEnv *env, jobject self)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "handle", "J");
}

static Raa *get(JNIEnv *env, jobject self)
{
    jfieldID f = handle_field(env, self);
    return f ? (Raa *)(intptr_t)(*env)->GetLongField(env, self, f) : NULL;
}

JNIEXPORT void JNICALL
Java_hu_welralio_utils_RAAReader_init(JNIEnv *env, jobject self, jstring path, jint bufferSize)
{
    jfieldID f = handle_field(env, self);
    if (!f || !path) return;
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (!p) return;
    Raa *r = raa_open(p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    (*env)->SetLongField(env, self, f, (jlong)(intptr_t)r);
}

JNIEXPORT void JNICALL
Java_hu_welralio_utils_RAAReader_seek(JNIEnv *env, jobject self, jlong position)
{
    Raa *r = get(env, self);
    if (!r || position < 0) return;
    r->pos = (uint64_t)position;
    if (r->pos < r->len) raa_load(r, r->pos / r->bs);
}

JNIEXPORT jint JNICALL
Java_hu_welralio_utils_RAAReader_read(JNIEnv *env, jobject self, jbyteArray out, jint off, jint maxLen)
{
    Raa *r = get(env, self);
    if (!out) return -1;
    jsize alen = (*env)->GetArrayLength(env, out);
    if (off < 0 || maxLen < 0 || off > alen - maxLen) {
        jclass e = (*env)->FindClass(env, "java/lang/ArrayIndexOutOfBoundsException");
        if (e) (*env)->ThrowNew(env, e, "RAAReader.read: offset or length out of range");
        return -1;
    }
    if (maxLen == 0) return 0;
    if (!r || r->pos >= r->len) return -1;
    jint done = 0;
    while (done < maxLen && r->pos < r->len) {
        uint64_t bi = r->pos / r->bs;
        if (!raa_load(r, bi)) break;
        uint64_t in = r->pos - bi * r->bs;
        uint64_t avail = (bi + 1 < r->nblocks ? r->bs : r->len - bi * r->bs) - in;
        jint n = (jint)(avail < (uint64_t)(maxLen - done) ? avail : (uint64_t)(maxLen - done));
        (*env)->SetByteArrayRegion(env, out, off + done, n, (const jbyte *)r->block + in);
        done += n;
        r->pos += n;
    }
    return done;
}

JNIEXPORT jint JNICALL
Java_hu_welralio_utils_RAAReader_length(JNIEnv *env, jobject self)
{
    Raa *r = get(env, self);
    return !r ? 0 : r->len > 0x7FFFFFFF ? 0x7FFFFFFF : (jint)r->len;
}

JNIEXPORT void JNICALL
Java_hu_welralio_utils_RAAReader_close(JNIEnv *env, jobject self)
{
    jfieldID f = handle_field(env, self);
    if (!f) return;
    Raa *r = (Raa *)(intptr_t)(*env)->GetLongField(env, self, f);
    (*env)->SetLongField(env, self, f, 0);
    if (r) raa_free(r);
}
