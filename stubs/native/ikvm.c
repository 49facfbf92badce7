/*
 * Stand-in replacement of the viewer's native library (libikvm.so), talking to the device
 * stand-in (stubs/device/KvmDevice.java; its top comment describes the wire protocol) over one
 * TCP connection per process, opened by RMConnection.keepActive.
 *
 * Threads: catchLoop (a Java thread) reads the socket. Frame and cursor data go into a shadow
 * image that runImage() copies into the panel's direct buffers, making the panel callbacks from
 * the caller's thread. Device events (privilegeCtrl, setViewerConfig, getScreenUILangConf,
 * setNormalStart) are delivered by one dispatcher pthread attached to the JVM as a daemon, so a
 * modal dialog in a callback never stops the reading. No C mutex is held while Java is called.
 */
#include <jni.h>
#include "tw_com_evvelio_ikvm_ui_RemoteVideo.h"
#include "tw_com_evvelio_ikvm_jni_RMConnection.h"
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define RV(name) Java_tw_com_evvelio_ikvm_ui_RemoteVideo_##name
#define RM(name) Java_tw_com_evvelio_ikvm_jni_RMConnection_##name

enum { C_LOGIN = 1, C_KEY, C_MOUSE, C_POWER, C_QUALITY, C_ENCRYPT, C_MOUSEMODE, C_SYNCMOUSE, C_REFRESH,
       C_HOTPLUG, C_SETLANG, C_GETLANG, C_QOS, C_PRIV, C_KEEPALIVE, C_INFO, C_HANDOVER };
enum { D_LOGIN_OK = 0x81, D_LOGIN_FAIL, D_CONFIG, D_FRAME, D_CURSOR, D_EVENT, D_INFO, D_LANG, D_PING };
enum { RD_OK = 0, RD_ERR = -1, RD_STOP = -2, RD_NEWCONN = -3, RD_SILENT = -4 };
enum { EV_PRIV, EV_CONFIG, EV_LANG, EV_START };

#define MAXW 1920
#define MAXH 1200
#define TILES ((MAXW / 16) * (MAXH / 16))
#define SILENCE_MS 10000

typedef struct ev { struct ev *next; int kind, a, b, c, len; unsigned char data[]; } ev_t;

static JavaVM *jvm;
static jobject panel;                                   /* global ref of the RemoteVideo */
static jmethodID m_start, m_config, m_res, m_clip, m_cursor, m_priv, m_lang, m_error, m_dbg;
static pthread_mutex_t wmu = PTHREAD_MUTEX_INITIALIZER; /* socket writes, sock and gen */
static volatile int sock = -1, gen;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;  /* everything below */
static pthread_cond_t data_cv = PTHREAD_COND_INITIALIZER, ev_cv = PTHREAD_COND_INITIALIZER;
static volatile int stop_flag, closed_flag, terminating, in_error;
static volatile long long last_rx;
static uint32_t shadow[MAXW * MAXH];                    /* bytes 0,B,G,R = big-endian 0x00BBGGRR */
static int sw, sh, res_changed, full_pending, ndirty, dlist[TILES];
static unsigned char dirty[TILES];
static unsigned char *fbuf, *cbuf;
static jlong fcap, ccap;
static int cur_flag, cur_x, cur_y, cur_w, cur_h, cur_dirty;
static uint32_t cur_px[64 * 64];
static int fps, fbcount;
static long long txb, rxb;
static int plat, powerst, level = 5, yuv = 444, mmode = 1, encmode, info_seq, info_want;
static char enckey[256];
static int session_id = -1, leds, have_decode, dispatcher_started;
static unsigned char rights[4];
static pthread_t decode_thr;
static struct { int id, len; unsigned char msg[160]; } roster[64];
static int nroster;
static ev_t *evq, *evq_tail;

static long long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}
static void sleep_ms(int ms) {
    struct timespec t = { ms / 1000, (ms % 1000) * 1000000L };
    while (nanosleep(&t, &t) != 0 && errno == EINTR) {}
}
static void wait_ms(pthread_cond_t *cv, int ms) {       /* caller holds mu */
    struct timespec t;
    clock_gettime(CLOCK_REALTIME, &t);
    t.tv_nsec += ms * 1000000L;
    t.tv_sec += t.tv_nsec / 1000000000L;
    t.tv_nsec %= 1000000000L;
    pthread_cond_timedwait(cv, &mu, &t);
}
static int be32(const unsigned char *p) {
    return (int) ((uint32_t) p[0] << 24 | (uint32_t) p[1] << 16 | (uint32_t) p[2] << 8 | p[3]);
}
static unsigned char *put32(unsigned char *p, int v) {
    p[0] = (unsigned char) (v >> 24); p[1] = (unsigned char) (v >> 16); p[2] = (unsigned char) (v >> 8); p[3] = (unsigned char) v;
    return p + 4;
}
static void check(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionDescribe(env); (*env)->ExceptionClear(env); }
}

/* Log line through the panel's dbgPrint("<level>", message), or stderr before init. */
static void dbg(JNIEnv *env, int lvl, const char *fmt, ...) {
    char msg[512], lv[4] = { '<', (char) ('0' + lvl), '>', 0 };
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    jobject obj = panel;
    if (!env || !obj || !m_dbg) { fprintf(stderr, "ikvm native %s %s\n", lv, msg); return; }
    jclass oc = (*env)->FindClass(env, "java/lang/Object");
    jobjectArray arr = oc ? (*env)->NewObjectArray(env, 2, oc, NULL) : NULL;
    jstring a = (*env)->NewStringUTF(env, lv), b = (*env)->NewStringUTF(env, msg);
    if (arr && a && b) {
        (*env)->SetObjectArrayElement(env, arr, 0, a);
        (*env)->SetObjectArrayElement(env, arr, 1, b);
        (*env)->CallVoidMethod(env, obj, m_dbg, arr);
    }
    check(env);
    (*env)->DeleteLocalRef(env, a); (*env)->DeleteLocalRef(env, b);
    (*env)->DeleteLocalRef(env, arr); (*env)->DeleteLocalRef(env, oc);
}

/* ---- events for the dispatcher thread ---- */
static void enqueue_locked(int kind, int a, int b, int c, const void *d, int n) {
    ev_t *e = malloc(sizeof *e + (size_t) n + 1);
    if (!e) return;
    e->next = NULL; e->kind = kind; e->a = a; e->b = b; e->c = c; e->len = n;
    if (n) memcpy(e->data, d, (size_t) n);
    if (evq_tail) evq_tail->next = e; else evq = e;
    evq_tail = e;
    pthread_cond_signal(&ev_cv);
}
static void enqueue(int kind, int a, int b, int c, const void *d, int n) {
    pthread_mutex_lock(&mu);
    enqueue_locked(kind, a, b, c, d, n);
    pthread_mutex_unlock(&mu);
}
static void *dispatcher(void *unused) {
    JNIEnv *env;
    (void) unused;
    if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL) != JNI_OK) return NULL;
    for (;;) {
        pthread_mutex_lock(&mu);
        while (!evq || !panel) pthread_cond_wait(&ev_cv, &mu);
        ev_t *e = evq;
        evq = e->next;
        if (!evq) evq_tail = NULL;
        jobject obj = panel;
        pthread_mutex_unlock(&mu);
        jbyteArray arr = NULL;
        if (e->kind == EV_PRIV || e->kind == EV_CONFIG) {
            arr = (*env)->NewByteArray(env, e->len);
            if (arr) (*env)->SetByteArrayRegion(env, arr, 0, e->len, (const jbyte *) e->data);
        }
        if (e->kind == EV_PRIV && m_priv && arr) (*env)->CallVoidMethod(env, obj, m_priv, e->a, e->b, arr);
        else if (e->kind == EV_CONFIG && m_config && arr) (*env)->CallVoidMethod(env, obj, m_config, e->a, arr);
        else if (e->kind == EV_LANG && m_lang) (*env)->CallVoidMethod(env, obj, m_lang, e->a, e->b, e->c);
        else if (e->kind == EV_START && m_start) (*env)->CallVoidMethod(env, obj, m_start, 1);
        check(env);
        if (arr) (*env)->DeleteLocalRef(env, arr);
        free(e);
    }
    return NULL;
}

/* ---- socket ---- */
static int write_all(int fd, const unsigned char *p, size_t n) {
    while (n) {
        ssize_t r = send(fd, p, n, MSG_NOSIGNAL);
        if (r < 0 && errno == EINTR) continue;
        if (r <= 0) return -1;
        p += r;
        n -= (size_t) r;
    }
    return 0;
}
static int claim_error(void) {
    pthread_mutex_lock(&mu);
    int ok = !in_error;
    in_error = 1;
    pthread_mutex_unlock(&mu);
    return ok;
}
/* Calls errorHandler(code); it returns after the reconnect (or the close) is done. */
static void report_error(JNIEnv *env, int code, const char *why) {
    dbg(env, 3, "%s, errorHandler(%d)", why, code);
    if (panel && m_error) { (*env)->CallVoidMethod(env, panel, m_error, code); check(env); }
    pthread_mutex_lock(&mu);
    in_error = 0;
    last_rx = now_ms();
    pthread_mutex_unlock(&mu);
}
/* Sends one message; env NULL = never call errorHandler (RMConnection calls). */
static int send_msg(JNIEnv *env, int type, const unsigned char *p, int len) {
    unsigned char h[5];
    h[0] = (unsigned char) type;
    put32(h + 1, len);
    pthread_mutex_lock(&wmu);
    int fd = sock, ok = fd >= 0 && write_all(fd, h, 5) == 0 && (len == 0 || write_all(fd, p, (size_t) len) == 0);
    pthread_mutex_unlock(&wmu);
    if (ok) {
        pthread_mutex_lock(&mu);
        txb += 5 + len;
        pthread_mutex_unlock(&mu);
        return 0;
    }
    if (fd >= 0 && env && !closed_flag && !stop_flag && !terminating && claim_error()) report_error(env, -1, "socket write failed");
    return -1;
}
static void send_ints(JNIEnv *env, int type, int n, ...) {
    unsigned char b[32], *p = b;
    va_list ap;
    va_start(ap, n);
    for (int i = 0; i < n; i++) p = put32(p, va_arg(ap, int));
    va_end(ap);
    send_msg(env, type, b, (int) (p - b));
}
/* Reads n bytes from connection (fd, g); gives up on stop, a newer connection, error or silence. */
static int read_exact(int fd, int g, unsigned char *p, size_t n, int silence_ms) {
    while (n) {
        if (stop_flag) return RD_STOP;
        if (gen != g) return RD_NEWCONN;
        struct pollfd pf = { fd, POLLIN, 0 };
        int r = poll(&pf, 1, 200);
        if (r < 0 && errno == EINTR) continue;
        if (r < 0) return RD_ERR;
        if (r == 0) {
            if (now_ms() - last_rx > silence_ms) return RD_SILENT;
            continue;
        }
        ssize_t k = recv(fd, p, n, 0);
        if (k < 0 && (errno == EINTR || errno == EAGAIN)) continue;
        if (k <= 0) return gen != g ? RD_NEWCONN : RD_ERR;
        p += k;
        n -= (size_t) k;
        pthread_mutex_lock(&mu);
        last_rx = now_ms();
        rxb += k;
        pthread_mutex_unlock(&mu);
    }
    return RD_OK;
}
static int connect_timeout(int fd, const struct sockaddr *a, socklen_t len, int ms) {
    int fl = fcntl(fd, F_GETFL, 0), err = 0;
    socklen_t el = sizeof err;
    fcntl(fd, F_SETFL, fl | O_NONBLOCK);
    if (connect(fd, a, len) != 0) {
        struct pollfd pf = { fd, POLLOUT, 0 };
        if (errno != EINPROGRESS || poll(&pf, 1, ms) != 1 || getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &el) != 0 || err)
            return -1;
    }
    fcntl(fd, F_SETFL, fl);
    return 0;
}

/* ---- messages from the device (catchLoop thread) ---- */
static void clear_dirty(void) {
    for (int i = 0; i < ndirty; i++) dirty[dlist[i]] = 0;
    ndirty = 0;
}
static void on_frame(const unsigned char *p, int len) {
    int w = be32(p), h = be32(p + 4), full = be32(p + 8), n = be32(p + 12), off = 16;
    if (w > MAXW || h > MAXH) return;
    int cols = (w + 15) / 16;
    pthread_mutex_lock(&mu);
    if (w != sw || h != sh) { sw = w; sh = h; res_changed = 1; full = 1; }
    if (full) { full_pending = 1; clear_dirty(); }
    for (int i = 0; i < n && off + 6 <= len; i++) {
        int c = p[off] << 8 | p[off + 1], r = p[off + 2] << 8 | p[off + 3], tw = p[off + 4], th = p[off + 5];
        off += 6;
        if (off + tw * th * 3 > len) break;
        if (w > 0 && h > 0 && c * 16 < w && r * 16 < h && tw <= 16 && th <= 16) {
            for (int y = 0; y < th && r * 16 + y < h; y++)
                for (int x = 0; x < tw && c * 16 + x < w; x++) {
                    const unsigned char *s = p + off + (y * tw + x) * 3;
                    unsigned char *q = (unsigned char *) &shadow[(r * 16 + y) * w + c * 16 + x];
                    q[0] = 0; q[1] = s[2]; q[2] = s[1]; q[3] = s[0];
                }
            int t = r * cols + c;
            if (!full_pending && !dirty[t]) { dirty[t] = 1; dlist[ndirty++] = t; }
        }
        off += tw * th * 3;
    }
    fbcount++;
    pthread_cond_broadcast(&data_cv);
    pthread_mutex_unlock(&mu);
}
static void on_cursor(const unsigned char *p, int len) {
    int x = be32(p), y = be32(p + 4), w = be32(p + 8), h = be32(p + 12), vis = be32(p + 16);
    if (w < 0 || h < 0 || w > 64 || h > 64 || len < 20 + w * h * 3) return;
    pthread_mutex_lock(&mu);
    cur_x = x; cur_y = y; cur_w = w; cur_h = h; cur_flag = vis ? 1 : 0; cur_dirty = 1;
    for (int i = 0; i < w * h; i++) {
        unsigned char *q = (unsigned char *) &cur_px[i];
        const unsigned char *s = p + 20 + i * 3;
        q[0] = 0; q[1] = s[2]; q[2] = s[1]; q[3] = s[0];
    }
    pthread_cond_broadcast(&data_cv);
    pthread_mutex_unlock(&mu);
}
static void on_event(JNIEnv *env, int session, int type, const unsigned char *d, int n) {
    char idtxt[16] = { 0 };
    memcpy(idtxt, d, n < 15 ? (size_t) n : 15);
    int id = atoi(idtxt), i;
    pthread_mutex_lock(&mu);
    for (i = 0; i < nroster && roster[i].id != id; i++) {}
    if (type == 1 && i == nroster && nroster < 64) {
        roster[nroster].id = id;
        roster[nroster].len = n < 160 ? n : 160;
        memcpy(roster[nroster++].msg, d, (size_t) roster[i].len);
    } else if (type == 2 && i < nroster) {
        roster[i] = roster[--nroster];
    }
    if (type == 3 || type == 4 || type == 5 || type == 6 || type == 8 || type == 11) terminating = 1;
    if (type == 12 && n > 0) powerst = d[0];
    enqueue_locked(EV_PRIV, session, type, 0, d, n);
    pthread_mutex_unlock(&mu);
    dbg(env, 6, "device event %d (session %d, %d bytes)", type, session, n);
}
static void handle(JNIEnv *env, int type, const unsigned char *p, int len) {
    if (type == D_FRAME && len >= 16) on_frame(p, len);
    else if (type == D_CURSOR && len >= 20) on_cursor(p, len);
    else if (type == D_EVENT && len >= 8) on_event(env, be32(p), be32(p + 4), p + 8, len - 8);
    else if (type == D_CONFIG && len >= 8) {
        pthread_mutex_lock(&mu);
        session_id = be32(p);
        memcpy(rights, p + 4, 4);
        enqueue_locked(EV_CONFIG, session_id, 0, 0, rights, 4);
        pthread_mutex_unlock(&mu);
        dbg(env, 6, "rights of session %d now %d,%d,%d,%d", be32(p), p[4], p[5], p[6], p[7]);
    } else if (type == D_INFO && len >= 24) {
        pthread_mutex_lock(&mu);
        plat = be32(p); powerst = be32(p + 4); level = be32(p + 8); yuv = be32(p + 12);
        mmode = be32(p + 16); encmode = be32(p + 20);
        int kl = len - 24 < (int) sizeof enckey - 1 ? len - 24 : (int) sizeof enckey - 1;
        memcpy(enckey, p + 24, (size_t) kl);
        enckey[kl] = 0;
        info_seq++;
        pthread_cond_broadcast(&data_cv);
        pthread_mutex_unlock(&mu);
    } else if (type == D_LANG && len >= 12) enqueue(EV_LANG, be32(p), be32(p + 4), be32(p + 8), NULL, 0);
    else if (type != D_PING) dbg(env, 4, "unexpected message 0x%x (%d bytes)", type, len);
}

/* ---- RMConnection ---- */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) reserved;
    jvm = vm;
    return JNI_VERSION_1_6;
}

static int string_of(JNIEnv *env, jobject o, const char *getter, char *out, size_t cap) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), getter, "()Ljava/lang/String;");
    jstring s = m ? (jstring) (*env)->CallObjectMethod(env, o, m) : NULL;
    check(env);
    out[0] = 0;
    if (!s) return -1;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    if (c) { snprintf(out, cap, "%s", c); (*env)->ReleaseStringUTFChars(env, s, c); }
    (*env)->DeleteLocalRef(env, s);
    return 0;
}

JNIEXPORT jboolean JNICALL RM(keepActive)(JNIEnv *env, jclass cls, jobject ci) {
    char host[256], ps[16];
    (void) cls;
    if (!ci || string_of(env, ci, "getIp", host, sizeof host) != 0) return JNI_FALSE;
    jmethodID gp = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, ci), "getPort", "()I");
    int port = gp ? (*env)->CallIntMethod(env, ci, gp) : 0;
    check(env);
    snprintf(ps, sizeof ps, "%d", port);
    struct addrinfo hints, *res = NULL, *ai;
    memset(&hints, 0, sizeof hints);
    hints.ai_socktype = SOCK_STREAM;
    int fd = -1;
    if (getaddrinfo(host, ps, &hints, &res) == 0) {
        for (ai = res; ai && fd < 0; ai = ai->ai_next) {
            fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
            if (fd >= 0 && connect_timeout(fd, ai->ai_addr, ai->ai_addrlen, 3000) != 0) { close(fd); fd = -1; }
        }
        freeaddrinfo(res);
    }
    if (fd < 0) { dbg(env, 3, "cannot connect to %s:%s", host, ps); return JNI_FALSE; }
    int one = 1;
    struct timeval tv = { 5, 0 };
    setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
    pthread_mutex_lock(&wmu);
    int old = sock;
    sock = fd;
    gen++;
    pthread_mutex_unlock(&wmu);
    if (old >= 0) { shutdown(old, SHUT_RDWR); close(old); }
    pthread_mutex_lock(&mu);
    last_rx = now_ms();
    stop_flag = closed_flag = terminating = 0;
    pthread_mutex_unlock(&mu);
    dbg(env, 6, "connected to %s:%s", host, ps);
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL RM(checkValidUser)(JNIEnv *env, jclass cls, jobject ui) {
    char user[256], pw[256];
    unsigned char b[520], h[5], *p = NULL;
    (void) cls;
    if (!ui || string_of(env, ui, "getUserName", user, sizeof user) || string_of(env, ui, "getPassword", pw, sizeof pw)) return -1;
    size_t ul = strlen(user) + 1, pl = strlen(pw) + 1;
    memcpy(b, user, ul);
    memcpy(b + ul, pw, pl);
    int fd = sock, g = gen, rc = -1;
    last_rx = now_ms();
    if (fd < 0 || send_msg(NULL, C_LOGIN, b, (int) (ul + pl)) != 0) return -1;
    for (int tries = 0; tries < 16 && rc == -1; tries++) {
        if (read_exact(fd, g, h, 5, 5000) != RD_OK) break;
        int len = be32(h + 1);
        if (len < 0 || len > (64 << 20) || !(p = malloc((size_t) len + 1))) break;
        if (read_exact(fd, g, p, (size_t) len, 5000) != RD_OK) { free(p); break; }
        if (h[0] == D_LOGIN_FAIL) rc = 1;
        if (h[0] == D_LOGIN_OK && len >= 12) {
            rc = 0;
            pthread_mutex_lock(&mu);
            for (int i = 0; session_id >= 0 && i < nroster; i++) /* relogin: old roster leaves */
                enqueue_locked(EV_PRIV, roster[i].id, 2, 0, roster[i].msg, roster[i].len);
            nroster = 0;
            session_id = be32(p);
            memcpy(rights, p + 4, 4);
            plat = be32(p + 8);
            enqueue_locked(EV_CONFIG, session_id, 0, 0, rights, 4);
            enqueue_locked(EV_START, 0, 0, 0, NULL, 0);
            pthread_mutex_unlock(&mu);
        }
        free(p);
    }
    dbg(env, rc ? 3 : 6, "login as %s: %s", user, rc == 0 ? "accepted" : rc == 1 ? "refused" : "no answer");
    return rc;
}

JNIEXPORT void JNICALL RM(InputCtlHandover)(JNIEnv *env, jclass cls, jint sid) {
    (void) env; (void) cls;
    send_ints(NULL, C_HANDOVER, 1, sid);
}

/* ---- RemoteVideo: set-up and the catch loop ---- */
static jmethodID method(JNIEnv *env, jclass c, const char *name, const char *sig) {
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    check(env);
    return m;
}

JNIEXPORT void JNICALL RV(init)(JNIEnv *env, jobject self, jclass cls, jobject fb, jobject cb) {
    jclass c = (*env)->GetObjectClass(env, self);
    (void) cls;
    m_start = method(env, c, "setNormalStart", "(I)V");
    m_config = method(env, c, "setViewerConfig", "(I[B)V");
    m_res = method(env, c, "changeResolution", "(II)V");
    m_clip = method(env, c, "addClipBounds", "(IIII)V");
    m_cursor = method(env, c, "getQuickCursorUpdate", "()V");
    m_priv = method(env, c, "privilegeCtrl", "(II[B)V");
    m_lang = method(env, c, "getScreenUILangConf", "(III)V");
    m_error = method(env, c, "errorHandler", "(I)V");
    m_dbg = method(env, c, "dbgPrint", "([Ljava/lang/Object;)V");
    jobject ref = (*env)->NewGlobalRef(env, self);
    unsigned char *f = fb ? (*env)->GetDirectBufferAddress(env, fb) : NULL, *k = cb ? (*env)->GetDirectBufferAddress(env, cb) : NULL;
    jlong fc = fb ? (*env)->GetDirectBufferCapacity(env, fb) : 0, kc = cb ? (*env)->GetDirectBufferCapacity(env, cb) : 0;
    pthread_mutex_lock(&mu);
    panel = ref;
    fbuf = f; fcap = fc; cbuf = k; ccap = kc;
    if (cbuf && ccap >= 20) memset(cbuf, 0, 20);
    have_decode = 0;
    int start = !dispatcher_started;
    dispatcher_started = 1;
    pthread_cond_broadcast(&ev_cv);
    pthread_mutex_unlock(&mu);
    if (start) {
        pthread_t t;
        pthread_attr_t at;
        pthread_attr_init(&at);
        pthread_attr_setdetachstate(&at, PTHREAD_CREATE_DETACHED);
        pthread_create(&t, &at, dispatcher, NULL);
        pthread_attr_destroy(&at);
    }
    dbg(env, 6, "native stand-in ready, frame buffer %ld bytes", (long) fc);
}

JNIEXPORT void JNICALL RV(catchLoop)(JNIEnv *env, jobject self) {
    unsigned char h[5], *buf = NULL;
    size_t cap = 0;
    (void) self;
    dbg(env, 6, "catch loop started");
    last_rx = now_ms();
    while (!stop_flag) {
        pthread_mutex_lock(&wmu);
        int fd = sock, g = gen;
        pthread_mutex_unlock(&wmu);
        int r = fd < 0 ? RD_ERR : read_exact(fd, g, h, 5, SILENCE_MS);
        if (r == RD_OK) {
            int len = be32(h + 1);
            if (len < 0 || len > (64 << 20)) r = RD_ERR;
            else if ((size_t) len > cap) {
                unsigned char *nb = realloc(buf, (size_t) len);
                if (nb) { buf = nb; cap = (size_t) len; } else r = RD_ERR;
            }
            if (r == RD_OK) r = read_exact(fd, g, buf, (size_t) len, SILENCE_MS);
            if (r == RD_OK) { handle(env, h[0], buf, len); continue; }
        }
        if (r == RD_STOP) break;
        if (r == RD_NEWCONN || gen != g) continue;
        if (terminating || closed_flag || !claim_error()) { sleep_ms(100); continue; }
        report_error(env, -2, r == RD_SILENT ? "no data from the device for 10 s" : "socket read failed");
        if (!stop_flag && gen == g) sleep_ms(500);
    }
    free(buf);
    dbg(env, 6, "catch loop ended");
}

JNIEXPORT void JNICALL RV(stopCatch)(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    pthread_mutex_lock(&mu);
    stop_flag = 1;
    pthread_cond_broadcast(&data_cv);
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL RV(destory)(JNIEnv *env, jobject self) {
    (void) self;
    pthread_mutex_lock(&wmu);
    int fd = sock;
    sock = -1;
    gen++;
    pthread_mutex_unlock(&wmu);
    if (fd >= 0) {   /* graceful: send FIN, read what is still coming for a moment, then close */
        char b[4096];
        struct pollfd pf = { fd, POLLIN, 0 };
        long long end = now_ms() + 200;
        shutdown(fd, SHUT_WR);
        while (now_ms() < end && poll(&pf, 1, 50) > 0 && recv(fd, b, sizeof b, MSG_DONTWAIT) > 0) {}
        close(fd);
    }
    pthread_mutex_lock(&mu);
    closed_flag = stop_flag = 1;
    while (evq) { ev_t *e = evq; evq = e->next; free(e); }
    evq_tail = NULL;
    nroster = 0;
    pthread_cond_broadcast(&data_cv);
    pthread_mutex_unlock(&mu);
    dbg(env, 6, "connection closed");
}

JNIEXPORT void JNICALL RV(doCatch)(JNIEnv *env, jobject self, jint port) { (void) env; (void) self; (void) port; }

/* ---- RemoteVideo: screen ---- */
JNIEXPORT jint JNICALL RV(runImage)(JNIEnv *env, jobject self) {
    int tiles_n = 0, *tiles = NULL, w, h, resized, full, cursor = 0;
    pthread_mutex_lock(&mu);
    if (!fbuf || !cbuf) { pthread_mutex_unlock(&mu); return -1; }
    if (!have_decode) { have_decode = 1; decode_thr = pthread_self(); }
    /* the decode thread takes everything; other callers (the quick cursor thread) only the cursor */
    int dec = pthread_equal(decode_thr, pthread_self());
#define PENDING (cur_dirty || (dec && (res_changed || full_pending || ndirty)))
    if (!PENDING && !stop_flag) wait_ms(&data_cv, 10);
    if (!PENDING) { pthread_mutex_unlock(&mu); return 4; }
    w = sw; h = sh; resized = dec && res_changed; full = dec && full_pending;
    if (dec && w > 0 && h > 0) {
        int stride = (plat == 0x59 && w > 1280) ? 1280 : w, vw = w < stride ? w : stride, cols = (w + 15) / 16;
        int rows = h;
        if ((jlong) stride * rows * 4 > fcap) rows = (int) (fcap / 4 / stride);
        uint32_t *fb = (uint32_t *) fbuf;
        if (full) {
            for (int y = 0; y < rows; y++) memcpy(fb + (size_t) y * stride, shadow + (size_t) y * w, (size_t) vw * 4);
        } else if ((tiles = malloc(sizeof(int) * (size_t) (ndirty + 1)))) {
            for (int i = 0; i < ndirty; i++) {
                int c = dlist[i] % cols, r = dlist[i] / cols, x0 = c * 16, y0 = r * 16;
                if (x0 >= vw || y0 >= rows) continue;
                int tw = vw - x0 < 16 ? vw - x0 : 16;
                for (int y = y0; y < y0 + 16 && y < rows; y++)
                    memcpy(fb + (size_t) y * stride + x0, shadow + (size_t) y * w + x0, (size_t) tw * 4);
                tiles[tiles_n++] = dlist[i];
            }
        }
    }
    if (dec) {
        if (res_changed || full_pending || ndirty) fps++;
        res_changed = full_pending = 0;
        clear_dirty();
    }
    if (cur_dirty && ccap >= 20 + (jlong) cur_w * cur_h * 4) {
        unsigned char *q = cbuf;
        q = put32(q, cur_flag); q = put32(q, cur_x); q = put32(q, cur_y); q = put32(q, cur_w); q = put32(q, cur_h);
        memcpy(q, cur_px, (size_t) cur_w * cur_h * 4);
        cursor = 1;
    }
    cur_dirty = 0;
    pthread_mutex_unlock(&mu);
#undef PENDING
    if (resized && m_res) { (*env)->CallVoidMethod(env, self, m_res, w, h); check(env); }
    if (w > 0 && h > 0 && m_clip) {
        if (full) (*env)->CallVoidMethod(env, self, m_clip, -1, -1, w, h);
        for (int i = 0; !full && i < tiles_n; i++)
            (*env)->CallVoidMethod(env, self, m_clip, tiles[i] % ((w + 15) / 16), tiles[i] / ((w + 15) / 16), 16, 16);
        check(env);
    }
    free(tiles);
    if (cursor && m_cursor) { (*env)->CallVoidMethod(env, self, m_cursor); check(env); }
    return 0;
}

JNIEXPORT jint JNICALL RV(getDecodeImage)(JNIEnv *env, jobject self, jint swap) { (void) env; (void) self; (void) swap; return 0; }
JNIEXPORT void JNICALL RV(updateImage)(JNIEnv *env, jobject self) { (void) self; send_msg(env, C_REFRESH, NULL, 0); }
JNIEXPORT void JNICALL RV(refresh)(JNIEnv *env, jobject self) { (void) self; send_msg(env, C_REFRESH, NULL, 0); }

static int counter(int *v, int reset) {
    pthread_mutex_lock(&mu);
    int r = *v;
    if (reset) *v = 0;
    pthread_mutex_unlock(&mu);
    return r;
}
static int bytes(long long *v, int reset) {
    pthread_mutex_lock(&mu);
    int r = (int) *v;
    if (reset) *v = 0;
    pthread_mutex_unlock(&mu);
    return r;
}
JNIEXPORT jint JNICALL RV(getFPS)(JNIEnv *env, jobject self) { (void) env; (void) self; return counter(&fps, 0); }
JNIEXPORT void JNICALL RV(resetFPS)(JNIEnv *env, jobject self) { (void) env; (void) self; counter(&fps, 1); }
JNIEXPORT jint JNICALL RV(getFrameBufferTxRxCount)(JNIEnv *env, jobject self) { (void) env; (void) self; return counter(&fbcount, 1); }
JNIEXPORT jint JNICALL RV(getNetTxBW)(JNIEnv *env, jobject self) { (void) env; (void) self; return bytes(&txb, 0); }
JNIEXPORT jint JNICALL RV(getNetRxBW)(JNIEnv *env, jobject self) { (void) env; (void) self; return bytes(&rxb, 0); }
JNIEXPORT void JNICALL RV(resetNetBW)(JNIEnv *env, jobject self) { (void) env; (void) self; bytes(&txb, 1); bytes(&rxb, 1); }

/* ---- RemoteVideo: device info (answers read by the catch loop) ---- */
JNIEXPORT void JNICALL RV(updateInfo)(JNIEnv *env, jobject self) {
    (void) self;
    pthread_mutex_lock(&mu);
    info_want = info_seq + 1;
    pthread_mutex_unlock(&mu);
    send_msg(env, C_INFO, NULL, 0);
}
static int info(int *v) {        /* waits up to 300 ms for the answer to the last updateInfo */
    pthread_mutex_lock(&mu);
    long long end = now_ms() + 300;
    while (info_seq < info_want && now_ms() < end && !closed_flag) wait_ms(&data_cv, 50);
    if (info_seq < info_want) info_want = info_seq;   /* no answer: stop waiting for it */
    int r = v ? *v : 0;
    pthread_mutex_unlock(&mu);
    return r;
}
JNIEXPORT jint JNICALL RV(getPlatVer)(JNIEnv *env, jobject self) { (void) env; (void) self; return info(&plat); }
JNIEXPORT jint JNICALL RV(getPowerStatus)(JNIEnv *env, jobject self) { (void) env; (void) self; return info(&powerst); }
JNIEXPORT jint JNICALL RV(getScreenLevel)(JNIEnv *env, jobject self) { (void) env; (void) self; return info(&level); }
JNIEXPORT jint JNICALL RV(getScreenMode)(JNIEnv *env, jobject self) { (void) env; (void) self; return info(&yuv); }
JNIEXPORT jint JNICALL RV(getMouseMode)(JNIEnv *env, jobject self) { (void) env; (void) self; return info(&mmode); }
JNIEXPORT jint JNICALL RV(getScreenEncMode)(JNIEnv *env, jobject self) { (void) env; (void) self; return info(&encmode); }
JNIEXPORT jstring JNICALL RV(getScreenEncKey)(JNIEnv *env, jobject self) {
    char k[sizeof enckey];
    (void) self;
    info(NULL);
    pthread_mutex_lock(&mu);
    memcpy(k, enckey, sizeof k);
    pthread_mutex_unlock(&mu);
    return (*env)->NewStringUTF(env, k);
}

/* ---- RemoteVideo: commands to the device ---- */
JNIEXPORT void JNICALL RV(keyboardAction)(JNIEnv *env, jobject self, jint hid, jint hid2, jint ext, jint action, jint mod_value, jint play_mode, jint scan_code2) {
    int key = hid2 > 0 ? hid2 : hid;     /* the second code carries the key location (left/right) */
    (void) self; (void) ext; (void) mod_value; (void) play_mode; (void) scan_code2;
    if (action != 0 && (key == 0x39 || key == 0x53 || key == 0x47)) {
        /* a lock key pressed on the client toggles the client's own LED, as its system would */
        pthread_mutex_lock(&mu);
        leds ^= key == 0x39 ? 4 : key == 0x53 ? 2 : 1;
        pthread_mutex_unlock(&mu);
    }
    if (key > 0 && key < 256) send_ints(env, C_KEY, 2, key, action);
}
JNIEXPORT void JNICALL RV(mouseAction)(JNIEnv *env, jobject self, jint x, jint y, jint buttons, jint wheel) {
    (void) self;
    send_ints(env, C_MOUSE, 4, x, y, buttons, wheel);
}
JNIEXPORT void JNICALL RV(setPowerOn)(JNIEnv *env, jobject self, jint bios) { (void) self; send_ints(env, C_POWER, 2, 1, bios); }
JNIEXPORT void JNICALL RV(setPowerOff)(JNIEnv *env, jobject self) { (void) self; send_ints(env, C_POWER, 2, 0, 0); }
JNIEXPORT void JNICALL RV(setSoftPowerOff)(JNIEnv *env, jobject self) { (void) self; send_ints(env, C_POWER, 2, 2, 0); }
JNIEXPORT void JNICALL RV(setPowerReset)(JNIEnv *env, jobject self, jint bios) { (void) self; send_ints(env, C_POWER, 2, 3, bios); }
JNIEXPORT void JNICALL RV(changeScreenInfo)(JNIEnv *env, jobject self, jint lvl, jint mode) { (void) self; send_ints(env, C_QUALITY, 2, lvl, mode); }
JNIEXPORT void JNICALL RV(setMouseMode)(JNIEnv *env, jobject self, jint mode) { (void) self; send_ints(env, C_MOUSEMODE, 1, mode); }
JNIEXPORT void JNICALL RV(syncMouse)(JNIEnv *env, jobject self) { (void) self; send_msg(env, C_SYNCMOUSE, NULL, 0); }
JNIEXPORT void JNICALL RV(hotPlug)(JNIEnv *env, jobject self) { (void) self; send_msg(env, C_HOTPLUG, NULL, 0); }
JNIEXPORT void JNICALL RV(setScreenUILang)(JNIEnv *env, jobject self, jint lang, jint kb, jint timeout) { (void) self; send_ints(env, C_SETLANG, 3, lang, kb, timeout); }
JNIEXPORT void JNICALL RV(getScreenUILang)(JNIEnv *env, jobject self) { (void) self; send_msg(env, C_GETLANG, NULL, 0); }
JNIEXPORT void JNICALL RV(setQosParameter)(JNIEnv *env, jobject self, jint outgo, jint income, jint sensi) { (void) self; send_ints(env, C_QOS, 3, outgo, income, sensi); }
JNIEXPORT void JNICALL RV(sendKeepAliveAck)(JNIEnv *env, jobject self) { (void) self; send_msg(env, C_KEEPALIVE, NULL, 0); }

JNIEXPORT jint JNICALL RV(setScreenEncryption)(JNIEnv *env, jobject self, jint mode, jstring key) {
    unsigned char b[4 + 256];
    size_t n = 0;
    (void) self;
    put32(b, mode);
    const char *k = key ? (*env)->GetStringUTFChars(env, key, NULL) : NULL;
    if (k) {
        n = strlen(k) < 256 ? strlen(k) : 256;
        memcpy(b + 4, k, n);
        (*env)->ReleaseStringUTFChars(env, key, k);
    }
    send_msg(env, C_ENCRYPT, b, (int) (4 + n));
    return 0;
}

JNIEXPORT void JNICALL RV(sendPrivilegeCtrl)(JNIEnv *env, jclass cls, jint session, jint type, jbyteArray data) {
    jsize n = data ? (*env)->GetArrayLength(env, data) : 0;
    unsigned char *b = malloc((size_t) n + 8);
    (void) cls;
    if (!b) return;
    put32(put32(b, session), type);
    if (n) (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) (b + 8));
    send_msg(env, C_PRIV, b, n + 8);
    free(b);
}

/* ---- RemoteVideo: the client machine's lock keys, kept here (caps 4, num 2, scroll 1) ---- */
JNIEXPORT jint JNICALL RV(getLEDstate)(JNIEnv *env, jobject self) { (void) env; (void) self; return counter(&leds, 0); }
JNIEXPORT void JNICALL RV(setLEDstate)(JNIEnv *env, jobject self) { (void) env; (void) self; }
JNIEXPORT void JNICALL RV(changeLEDstate)(JNIEnv *env, jobject self, jint event_type, jint key, jint num_lock, jint scr_lock, jint vir_lock, jint extended_key, jint sync_flag) {
    (void) env; (void) self; (void) event_type; (void) num_lock; (void) scr_lock; (void) vir_lock; (void) extended_key; (void) sync_flag;
    pthread_mutex_lock(&mu);
    leds ^= key == 0x39 ? 4 : key == 0x53 ? 2 : key == 0x47 ? 1 : 0;
    pthread_mutex_unlock(&mu);
}

/* ---- recording and replay are not part of the stand-in ---- */
JNIEXPORT jboolean JNICALL RV(setReplayRecord)(JNIEnv *env, jobject self) { (void) env; (void) self; return JNI_FALSE; }
JNIEXPORT jboolean JNICALL RV(screenRecordingStartCapture)(JNIEnv *env, jobject self, jstring name) { (void) env; (void) self; (void) name; return JNI_FALSE; }
JNIEXPORT jboolean JNICALL RV(screenRecordingStopCapture)(JNIEnv *env, jobject self) { (void) env; (void) self; return JNI_FALSE; }
JNIEXPORT jboolean JNICALL RV(screenRecordingLoad)(JNIEnv *env, jobject self, jstring name) { (void) env; (void) self; (void) name; return JNI_FALSE; }
JNIEXPORT jboolean JNICALL RV(screenRecordingStop)(JNIEnv *env, jobject self) { (void) env; (void) self; return JNI_FALSE; }
JNIEXPORT jboolean JNICALL RV(screenRecordingUnload)(JNIEnv *env, jobject self) { (void) env; (void) self; return JNI_FALSE; }
