/*
 * Native side of hu.welralio.humap.model.MapIndex: loads a place index file and searches it.
 *
 * Index file (UTF-8 text):
 *   line 1:  "HUMAPIDX <version>"   version 0: names only, 1: names and tags
 *   then:    latitude TAB longitude TAB name [TAB key=value ...]   (tags only in version 1)
 * Empty lines are skipped, a trailing CR is ignored, a leading UTF-8 BOM is allowed.
 * Load errors (kept in the handle): 1 cannot open file, 2 cannot read it or it is malformed
 * (bad header, bad UTF-8, bad number, coordinate out of range, empty name, tag without '=',
 * tags in a version 0 file), 3 a "HUMAPIDX" header with an unknown version.
 *
 * Text matching and scoring (lower is better):
 *   Texts are folded: ASCII and Latin-1/Latin Extended-A letters lose case and accents
 *   (á é í ó ö ő ú ü ű -> a e i o o o u u u, ß -> ss ...), combining marks are dropped, and
 *   anything that is not a letter or digit separates words.
 *   Every query word must begin some word of the name with at most len/4 wrong letters
 *   (so words under 4 letters must match exactly); otherwise the place does not match.
 *   textClass: 0  exact    - the name's words are exactly the query's words
 *              1  prefix   - every query word begins a name word, no wrong letter
 *              1+w fuzzy   - w = total wrong letters over all query words (capped at 89)
 *   score = textClass * 1e7 + distance in metres (capped at 9 999 999), so the text class
 *   always decides first and the nearer place wins between equal classes.
 *   differenceScore returns the same score for one text, and 1e9 + distance for no match.
 * Nearby search: score = distance in metres; patterns are "key=value" globs where '*' matches
 * any run of characters, compared against whole tags.
 */
#include <jni.h>
#include <stdatomic.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    double lat, lon;
    const char *name;
    const char *tags;   /* ntags consecutive NUL-terminated "key=value" strings */
    int ntags;
} Entry;

typedef struct {
    atomic_int ref;
    int error;          /* 0, or 1/2/3 as above */
    int version;        /* -1 for a failed load */
    char *buf;          /* the whole file, split in place */
    Entry *e;
    size_t n;
} Index;

#define CLASS_STEP 1e7
#define DIST_CAP   9999999.0
#define NOMATCH    100

/* ---------- loading ---------- */

static int valid_utf8(const unsigned char *s, size_t n)
{
    size_t i = 0;
    while (i < n) {
        unsigned c = s[i];
        if (c == 0) return 0;
        if (c < 0x80) { i++; continue; }
        int k; uint32_t cp, min;
        if ((c & 0xE0) == 0xC0) { k = 1; cp = c & 0x1F; min = 0x80; }
        else if ((c & 0xF0) == 0xE0) { k = 2; cp = c & 0x0F; min = 0x800; }
        else if ((c & 0xF8) == 0xF0) { k = 3; cp = c & 0x07; min = 0x10000; }
        else return 0;
        if (i + k >= n) return 0;
        for (int j = 1; j <= k; j++) {
            if ((s[i + j] & 0xC0) != 0x80) return 0;
            cp = (cp << 6) | (s[i + j] & 0x3F);
        }
        if (cp < min || cp > 0x10FFFF || (cp >= 0xD800 && cp <= 0xDFFF)) return 0;
        i += k + 1;
    }
    return 1;
}

/* Locale-independent decimal number: [+-]digits[.digits][(e|E)[+-]digits], whole field. */
static int parse_num(const char *s, double *out)
{
    double m = 0; int digits = 0, scale = 0, neg = 0;
    if (*s == '+' || *s == '-') neg = *s++ == '-';
    for (; *s >= '0' && *s <= '9'; s++, digits++) m = m * 10 + (*s - '0');
    if (*s == '.')
        for (s++; *s >= '0' && *s <= '9'; s++, digits++, scale--) m = m * 10 + (*s - '0');
    if (!digits) return 0;
    if (*s == 'e' || *s == 'E') {
        int eneg = 0, ex = 0, ed = 0;
        s++;
        if (*s == '+' || *s == '-') eneg = *s++ == '-';
        for (; *s >= '0' && *s <= '9'; s++, ed++) if (ex < 1000) ex = ex * 10 + (*s - '0');
        if (!ed) return 0;
        scale += eneg ? -ex : ex;
    }
    if (*s) return 0;
    double p = 1;
    for (int i = scale < 0 ? -scale : scale; i > 0 && p < 1e300; i--) p *= 10;
    m = scale < 0 ? m / p : m * p;
    *out = neg ? -m : m;
    return 1;
}

static int parse(Index *ix, size_t len)
{
    char *p = ix->buf, *end = ix->buf + len;
    if (!valid_utf8((unsigned char *)p, len)) return 2;
    if (len >= 3 && !memcmp(p, "\xEF\xBB\xBF", 3)) p += 3;

    /* header */
    char *eol = memchr(p, '\n', end - p);
    if (!eol) eol = end;
    *eol = 0;
    if (eol > p && eol[-1] == '\r') eol[-1] = 0;
    if (strncmp(p, "HUMAPIDX ", 9)) return 2;
    char *v = p + 9;
    long version = 0; int nd = 0;
    for (; *v >= '0' && *v <= '9'; v++, nd++) if (version < 1000000) version = version * 10 + (*v - '0');
    if (!nd || nd > 9 || *v) return 2;
    if (version != 0 && version != 1) return 3;

    size_t lines = 1;
    for (char *q = eol + 1; q < end; q++) lines += *q == '\n';
    ix->e = malloc(lines * sizeof(Entry));
    if (!ix->e) return 2;

    for (p = eol < end ? eol + 1 : end; p < end; p = eol + 1) {
        eol = memchr(p, '\n', end - p);
        if (!eol) eol = end;
        *eol = 0;
        if (eol > p && eol[-1] == '\r') eol[-1] = 0;
        if (!*p) continue;
        int nf = 1;
        for (char *q = p; *q; q++) if (*q == '\t') { *q = 0; nf++; }
        if (nf < 3 || (version == 0 && nf > 3)) return 2;
        Entry *e = &ix->e[ix->n];
        const char *f2 = p + strlen(p) + 1, *f3 = f2 + strlen(f2) + 1;
        if (!parse_num(p, &e->lat) || !parse_num(f2, &e->lon) || !(e->lat >= -90 && e->lat <= 90) ||
            !(e->lon >= -180 && e->lon <= 180) || !*f3) return 2;
        e->name = f3;
        e->tags = f3 + strlen(f3) + 1;
        e->ntags = nf - 3;
        const char *t = e->tags;
        for (int i = 0; i < e->ntags; i++, t += strlen(t) + 1) {
            const char *eq = strchr(t, '=');
            if (!eq || eq == t) return 2;
        }
        ix->n++;
    }
    ix->version = (int)version;
    return 0;
}

static Index *index_load(const char *path)
{
    Index *ix = calloc(1, sizeof *ix);
    if (!ix) return NULL;
    atomic_init(&ix->ref, 1);
    ix->version = -1;
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (!f) { ix->error = 1; return ix; }
    size_t cap = 1 << 16, len = 0, r;
    ix->buf = malloc(cap + 1);
    while (ix->buf) {
        if (len == cap) {
            char *nb = realloc(ix->buf, (cap *= 2) + 1);
            if (!nb) { free(ix->buf); ix->buf = NULL; break; }
            ix->buf = nb;
        }
        if (!(r = fread(ix->buf + len, 1, cap - len, f))) break;
        len += r;
    }
    int err = ferror(f) || !ix->buf;
    fclose(f);
    if (!err) { ix->buf[len] = 0; err = parse(ix, len); }
    if (err) {
        ix->error = err; ix->version = -1;
        free(ix->e); free(ix->buf); ix->e = NULL; ix->buf = NULL; ix->n = 0;
    }
    return ix;
}

static void index_free(Index *ix)
{
    free(ix->e); free(ix->buf); free(ix);
}

/* ---------- text folding and matching ---------- */

#define MAXCP 4096
#define MAXW  512
typedef struct { uint32_t c[MAXCP]; int ws[MAXW], wl[MAXW]; int nc, nw, inword; } Words;

/* Folded letter for U+00C0..U+017F; '.' marks a separator (× ÷). */
static const char latin[] =
    "aaaaaaaceeeeiiiidnooooo.ouuuuytsaaaaaaaceeeeiiiidnooooo.ouuuuyty"
    "aaaaaaccccccccddddeeeeeeeeeegggggggghhhhiiiiiiiiiiiijjkkkllllllllll"
    "nnnnnnnnnoooooooorrrrrrssssssssttttttuuuuuuuuuuuuwwyyyzzzzzzs";

#define SEP  0xFFFFFFFFu
#define DROP 0xFFFFFFFEu
static uint32_t fold(uint32_t c)
{
    if (c < 0x80) {
        if (c >= 'A' && c <= 'Z') return c + 32;
        if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) return c;
        return SEP;
    }
    if (c < 0xC0) return SEP;
    if (c < 0x180) return latin[c - 0xC0] == '.' ? SEP : (uint32_t)latin[c - 0xC0];
    if (c >= 0x300 && c <= 0x36F) return DROP;
    if ((c >= 0x2000 && c <= 0x206F) || c == 0x3000 || c == 0xFEFF) return SEP;
    return c;
}

static void words_put(Words *w, uint32_t cp)
{
    if (cp == 0xDF || cp == 0x1E9E) { words_put(w, 's'); cp = 's'; }   /* ß -> ss */
    cp = fold(cp);
    if (cp == DROP) return;
    if (cp == SEP) { w->inword = 0; return; }
    if (w->nc >= MAXCP) return;
    if (!w->inword) {
        if (w->nw >= MAXW) return;
        w->ws[w->nw] = w->nc; w->wl[w->nw++] = 0; w->inword = 1;
    }
    w->c[w->nc++] = cp;
    w->wl[w->nw - 1]++;
}

static void words_utf8(Words *w, const char *s)   /* s is valid UTF-8 */
{
    const unsigned char *p = (const unsigned char *)s;
    w->nc = w->nw = w->inword = 0;
    while (*p) {
        uint32_t c = *p++;
        int k = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
        if (k) c &= 0x3F >> k;
        while (k-- && *p) c = (c << 6) | (*p++ & 0x3F);
        words_put(w, c);
    }
}

static void words_jstring(JNIEnv *env, Words *w, jstring s)
{
    w->nc = w->nw = w->inword = 0;
    if (!s) return;
    jsize n = (*env)->GetStringLength(env, s);
    const jchar *u = (*env)->GetStringChars(env, s, NULL);
    if (!u) return;
    for (jsize i = 0; i < n; i++) {
        uint32_t c = u[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] < 0xE000)
            c = 0x10000 + ((c - 0xD800) << 10) + (u[++i] - 0xDC00);
        words_put(w, c);
    }
    (*env)->ReleaseStringChars(env, s, u);
}

/* Wrong letters needed for query word q to begin name word t, or -1 if over len/4. */
static int prefix_subs(const uint32_t *q, int ql, const uint32_t *t, int tl)
{
    if (tl < ql) return -1;
    int allowed = ql / 4, s = 0;
    for (int i = 0; i < ql; i++)
        if (q[i] != t[i] && ++s > allowed) return -1;
    return s;
}

static int text_class(const Words *q, const Words *n)
{
    if (!q->nw) return NOMATCH;
    if (q->nw == n->nw) {
        int i;
        for (i = 0; i < q->nw; i++)
            if (q->wl[i] != n->wl[i] ||
                memcmp(q->c + q->ws[i], n->c + n->ws[i], q->wl[i] * sizeof(uint32_t))) break;
        if (i == q->nw) return 0;
    }
    int total = 0;
    for (int i = 0; i < q->nw; i++) {
        int best = -1;
        for (int j = 0; j < n->nw && best != 0; j++) {
            int s = prefix_subs(q->c + q->ws[i], q->wl[i], n->c + n->ws[j], n->wl[j]);
            if (s >= 0 && (best < 0 || s < best)) best = s;
        }
        if (best < 0) return NOMATCH;
        total += best;
    }
    return total == 0 ? 1 : total < 88 ? 1 + total : 89;
}

/* sin, cos, sqrt and asin without libm (the build links zlib only). */
static void sin_cos(double x, double *sn, double *cs)
{
    const double hi = 1.5707963267948966, lo = 6.123233995736766e-17;   /* pi/2 = hi + lo */
    long k = (long)(x / hi + (x >= 0 ? 0.5 : -0.5));
    double r = (x - k * hi) - k * lo, r2 = r * r, s = r, c = 1, ts = r, tc = 1;
    for (int n = 1; n <= 9; n++) {                /* Taylor series, |r| <= pi/4 */
        ts *= -r2 / ((2 * n) * (2 * n + 1)); s += ts;
        tc *= -r2 / ((2 * n - 1) * (2 * n)); c += tc;
    }
    switch (k & 3) {
    case 0: *sn = s; *cs = c; break;
    case 1: *sn = c; *cs = -s; break;
    case 2: *sn = -s; *cs = -c; break;
    default: *sn = -c; *cs = s; break;
    }
}

static double sqrt_(double a)
{
    if (!(a > 0)) return 0;
    union { double d; uint64_t i; } u = { a };
    u.i = (u.i >> 1) + (1023ULL << 51);            /* halve the exponent: a close first guess */
    double y = u.d;
    for (int i = 0; i < 6; i++) y = 0.5 * (y + a / y);
    return y;
}

static double asin_(double x)                      /* 0 <= x <= 1 */
{
    if (x > 0.5) return 1.5707963267948966 - 2 * asin_(sqrt_((1 - x) / 2));
    double sum = x, t = x, x2 = x * x;
    for (int n = 0; n < 60 && t > 1e-17 * sum; n++) {
        t *= x2 * (2 * n + 1) * (2 * n + 1) / ((2 * n + 2) * (2 * n + 3));
        sum += t;
    }
    return sum;
}

/* Great-circle (haversine) distance in metres. */
static double distance(double lat1, double lon1, double lat2, double lon2)
{
    const double r = 3.14159265358979323846 / 180;
    double s1, c1, s2, c2, sl, cl, sn, cn;
    sin_cos(lat1 * r, &s1, &c1);
    sin_cos(lat2 * r, &s2, &c2);
    sin_cos((lat2 - lat1) * r / 2, &sl, &cl);
    sin_cos((lon2 - lon1) * r / 2, &sn, &cn);
    double a = sl * sl + c1 * c2 * sn * sn;
    return 2 * 6371000.0 * asin_(a > 1 ? 1 : sqrt_(a));
}

static double score(int cls, double dist)
{
    if (cls == NOMATCH) return 1e9 + dist;
    return cls * CLASS_STEP + (dist > DIST_CAP ? DIST_CAP : dist);
}

/* ---------- best-n collection ---------- */

typedef struct { double s; size_t i; } Hit;
typedef struct { Hit *h; int n, cap; } Best;

static void best_add(Best *b, double s, size_t i)
{
    if (b->n == b->cap && s >= b->h[b->n - 1].s) return;
    int lo = 0, hi = b->n;                 /* insert after equal scores: stable */
    while (lo < hi) { int m = (lo + hi) / 2; if (b->h[m].s <= s) lo = m + 1; else hi = m; }
    int move = (b->n == b->cap ? b->n - 1 : b->n) - lo;
    if (move > 0) memmove(b->h + lo + 1, b->h + lo, move * sizeof(Hit));
    b->h[lo].s = s; b->h[lo].i = i;
    if (b->n < b->cap) b->n++;
}

/* ---------- Java objects ---------- */

static jstring new_string_utf8(JNIEnv *env, const char *s)
{
    size_t n = strlen(s);
    jchar stack[256], *u = n <= 128 ? stack : malloc(2 * n * sizeof(jchar));
    if (!u) return NULL;
    const unsigned char *p = (const unsigned char *)s;
    jsize k = 0;
    while (*p) {
        uint32_t c = *p++;
        int m = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
        if (m) c &= 0x3F >> m;
        while (m-- && *p) c = (c << 6) | (*p++ & 0x3F);
        if (c >= 0x10000) { c -= 0x10000; u[k++] = 0xD800 + (c >> 10); u[k++] = 0xDC00 + (c & 0x3FF); }
        else u[k++] = (jchar)c;
    }
    jstring r = (*env)->NewString(env, u, k);
    if (u != stack) free(u);
    return r;
}

static jobject new_list(JNIEnv *env, jclass *cls, jmethodID *add)
{
    *cls = (*env)->FindClass(env, "java/util/ArrayList");
    if (!*cls) return NULL;
    *add = (*env)->GetMethodID(env, *cls, "add", "(Ljava/lang/Object;)Z");
    jmethodID ctor = (*env)->GetMethodID(env, *cls, "<init>", "()V");
    return *add && ctor ? (*env)->NewObject(env, *cls, ctor) : NULL;
}

static jobject error_list(JNIEnv *env, int code)
{
    jclass lc; jmethodID add;
    jobject list = new_list(env, &lc, &add);
    jclass ic = list ? (*env)->FindClass(env, "java/lang/Integer") : NULL;
    jmethodID valueOf = ic ? (*env)->GetStaticMethodID(env, ic, "valueOf", "(I)Ljava/lang/Integer;") : NULL;
    if (!valueOf) return NULL;
    jobject i = (*env)->CallStaticObjectMethod(env, ic, valueOf, (jint)code);
    if (!i || (*env)->ExceptionCheck(env)) return NULL;
    (*env)->CallBooleanMethod(env, list, add, i);
    return list;
}

static jobject result_list(JNIEnv *env, const Index *ix, const Best *b)
{
    jclass lc; jmethodID add;
    jobject list = new_list(env, &lc, &add);
    jclass rc = list ? (*env)->FindClass(env, "hu/welralio/humap/model/MapIndexResult") : NULL;
    jmethodID rctor = rc ? (*env)->GetMethodID(env, rc, "<init>",
                                               "(Ljava/lang/String;DDLjava/util/ArrayList;D)V") : NULL;
    jmethodID lctor = rctor ? (*env)->GetMethodID(env, lc, "<init>", "()V") : NULL;
    if (!lctor) return NULL;
    for (int k = 0; k < b->n; k++) {
        const Entry *e = &ix->e[b->h[k].i];
        jobject tags = (*env)->NewObject(env, lc, lctor);
        jstring name = new_string_utf8(env, e->name);
        if (!tags || !name) return NULL;
        const char *t = e->tags;
        for (int i = 0; i < e->ntags; i++, t += strlen(t) + 1) {
            jstring js = new_string_utf8(env, t);
            if (!js) return NULL;
            (*env)->CallBooleanMethod(env, tags, add, js);
            if ((*env)->ExceptionCheck(env)) return NULL;
            (*env)->DeleteLocalRef(env, js);
        }
        jobject r = (*env)->NewObject(env, rc, rctor, name, e->lat, e->lon, tags, b->h[k].s);
        if (!r) return NULL;
        (*env)->CallBooleanMethod(env, list, add, r);
        (*env)->DeleteLocalRef(env, r);
        (*env)->DeleteLocalRef(env, tags);
        (*env)->DeleteLocalRef(env, name);
        if ((*env)->ExceptionCheck(env)) return NULL;
    }
    return list;
}

/* ---------- natives ---------- */

#define IX(h) ((Index *)(intptr_t)(h))

JNIEXPORT jlong JNICALL
Java_hu_welralio_humap_model_MapIndex_indexCreate(JNIEnv *env, jclass cls, jstring fileName)
{
    const char *path = fileName ? (*env)->GetStringUTFChars(env, fileName, NULL) : NULL;
    Index *ix = index_load(path);
    if (path) (*env)->ReleaseStringUTFChars(env, fileName, path);
    return (jlong)(intptr_t)ix;
}

JNIEXPORT jlong JNICALL
Java_hu_welralio_humap_model_MapIndex_addRef(JNIEnv *env, jclass cls, jlong index, jint delta)
{
    if (!index) return 0;
    if (atomic_fetch_add(&IX(index)->ref, delta) + delta > 0) return index;
    index_free(IX(index));
    return 0;
}

JNIEXPORT jint JNICALL
Java_hu_welralio_humap_model_MapIndex_indexGetVersion(JNIEnv *env, jclass cls, jlong index)
{
    return index ? IX(index)->version : -1;
}

JNIEXPORT jobject JNICALL
Java_hu_welralio_humap_model_MapIndex_indexTextSearch(JNIEnv *env, jclass cls, jlong index,
        jdouble lat, jdouble lon, jstring text, jint n)
{
    if (!index) return error_list(env, 1);
    const Index *ix = IX(index);
    if (ix->error) return error_list(env, ix->error);
    Words *q = malloc(sizeof(Words)), *w = malloc(sizeof(Words));
    Best b = { NULL, 0, n > 0 ? (size_t)n < ix->n ? n : (int)ix->n : 0 };
    if (b.cap) b.h = malloc(b.cap * sizeof(Hit));
    jobject r = NULL;
    if (q && w && (b.h || !b.cap)) {
        words_jstring(env, q, text);
        for (size_t i = 0; b.cap && q->nw && i < ix->n; i++) {
            words_utf8(w, ix->e[i].name);
            int c = text_class(q, w);
            if (c == NOMATCH) continue;
            double s = c * CLASS_STEP;
            if (b.n == b.cap && s >= b.h[b.n - 1].s) continue;   /* cannot beat the worst */
            best_add(&b, score(c, distance(lat, lon, ix->e[i].lat, ix->e[i].lon)), i);
        }
        r = result_list(env, ix, &b);
    }
    free(q); free(w); free(b.h);
    return r;
}

static int glob(const char *p, const char *s)
{
    const char *star = NULL, *ss = NULL;
    while (*s) {
        if (*p == '*') { star = p++; ss = s; }
        else if (*p == *s) { p++; s++; }
        else if (star) { p = star + 1; s = ++ss; }
        else return 0;
    }
    while (*p == '*') p++;
    return !*p;
}

JNIEXPORT jobject JNICALL
Java_hu_welralio_humap_model_MapIndex_indexNearbyPlaceSearch(JNIEnv *env, jclass cls, jlong index,
        jdouble lat, jdouble lon, jobject resultTypes, jint n)
{
    if (!index) return error_list(env, 1);
    const Index *ix = IX(index);
    if (ix->error) return error_list(env, ix->error);

    /* resultTypes: a java.util.List of String (ArrayList<String> from MapIndex) or a String[] */
    int np = 0;
    jobject *js = NULL;
    char **pat = NULL;
    jclass listc = (*env)->FindClass(env, "java/util/List");
    jclass arrc = (*env)->FindClass(env, "[Ljava/lang/String;");
    if (!listc || !arrc) return NULL;
    int isList = resultTypes && (*env)->IsInstanceOf(env, resultTypes, listc);
    int isArr = resultTypes && !isList && (*env)->IsInstanceOf(env, resultTypes, arrc);
    jmethodID size = (*env)->GetMethodID(env, listc, "size", "()I");
    jmethodID get = (*env)->GetMethodID(env, listc, "get", "(I)Ljava/lang/Object;");
    if (isList) np = (*env)->CallIntMethod(env, resultTypes, size);
    else if (isArr) np = (*env)->GetArrayLength(env, resultTypes);
    if ((*env)->ExceptionCheck(env)) return NULL;
    if (np > 0) { js = calloc(np, sizeof *js); pat = calloc(np, sizeof *pat); }
    for (int i = 0; i < np && js && pat; i++) {
        js[i] = isList ? (*env)->CallObjectMethod(env, resultTypes, get, i)
                       : (*env)->GetObjectArrayElement(env, resultTypes, i);
        if ((*env)->ExceptionCheck(env)) break;
        if (js[i]) pat[i] = (char *)(*env)->GetStringUTFChars(env, js[i], NULL);
    }

    Best b = { NULL, 0, n > 0 ? (size_t)n < ix->n ? n : (int)ix->n : 0 };
    if (b.cap) b.h = malloc(b.cap * sizeof(Hit));
    jobject r = NULL;
    if ((b.h || !b.cap) && (np <= 0 || (js && pat)) && !(*env)->ExceptionCheck(env)) {
        for (size_t i = 0; b.cap && i < ix->n; i++) {
            const Entry *e = &ix->e[i];
            const char *t = e->tags;
            int hit = 0;
            for (int k = 0; k < e->ntags && !hit; k++, t += strlen(t) + 1)
                for (int p = 0; p < np && !hit; p++) hit = pat[p] && glob(pat[p], t);
            if (hit) best_add(&b, distance(lat, lon, e->lat, e->lon), i);
        }
        r = result_list(env, ix, &b);
    }
    for (int i = 0; i < np && js && pat; i++)
        if (pat[i]) (*env)->ReleaseStringUTFChars(env, js[i], pat[i]);
    free(js); free(pat); free(b.h);
    return r;
}

JNIEXPORT jdouble JNICALL
Java_hu_welralio_humap_model_MapIndex_differenceScore(JNIEnv *env, jclass cls, jdouble lat1,
        jdouble lon1, jdouble lat2, jdouble lon2, jstring userInput, jstring foundText)
{
    Words *q = malloc(sizeof(Words)), *w = malloc(sizeof(Words));
    double s = 2e9;
    if (q && w) {
        words_jstring(env, q, userInput);
        words_jstring(env, w, foundText);
        s = score(text_class(q, w), distance(lat1, lon1, lat2, lon2));
    }
    free(q); free(w);
    return s;
}
