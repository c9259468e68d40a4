/*
 * Stand-in for the native library DoorLock (System.loadLibrary("DoorLock")), which cannot be had
 * here. It holds only the DoorLockApi natives that the library calls, and frames commands and splits
 * replies as ../../../shared/PROTOCOL.md says; it is not the maker's protocol.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define TIMEOUT_MS 2000
#define AUTH 0x01
#define SETUP 0x02
#define GUEST 0x04
#define GENERAL_ERROR 0xFF
#define DOING 0xD0
#define DFU 0xDF
#define RESULT_FAILURE 0x46

typedef struct {
    unsigned char b[1024];
    int n;
} Frame;

/* the session that use()/useguest() remember until done() */
static struct {
    int active;
    int type;
    char did[64];
    char key[256];
    char extra[256];
    int sequence;
} session;

static int inFlight;                 /* reply type awaited, 0 for none */
static unsigned char header[256];
static int headerLength;
static unsigned char *body;
static int bodyLength, bodyReceived;

static void putByte(Frame *f, int v) {
    if (f->n < (int) sizeof(f->b)) f->b[f->n++] = (unsigned char) v;
}

static void putInt(Frame *f, long long v, int size) {
    for (int i = 0; i < size; i++) putByte(f, (int) ((v >> (8 * i)) & 0xFF));
}

static void putText(Frame *f, const char *s) {
    int length = s == NULL ? 0 : (int) strlen(s);
    if (length > 255) length = 255;
    putByte(f, length);
    for (int i = 0; i < length; i++) putByte(f, s[i]);
}

/* copies a Java string (null gives "") into a buffer */
static void copyString(JNIEnv *env, jstring s, char *out, size_t size) {
    out[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void putString(Frame *f, JNIEnv *env, jstring s) {
    char text[256];
    copyString(env, s, text, sizeof(text));
    putText(f, text);
}

static void putBytes(Frame *f, JNIEnv *env, jbyteArray a) {
    int length = a == NULL ? 0 : (*env)->GetArrayLength(env, a);
    if (length > 255) length = 255;
    putByte(f, length);
    if (length > 0) {
        (*env)->GetByteArrayRegion(env, a, 0, length, (jbyte *) f->b + f->n);
        f->n += length;
    }
}

static jbyteArray toArray(JNIEnv *env, const unsigned char *data, int length) {
    jbyteArray a = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, a, 0, length, (const jbyte *) data);
    return a;
}

static void call(JNIEnv *env, jobject callback, const char *name, const char *signature, ...) {
    jclass c = (*env)->GetObjectClass(env, callback);
    jmethodID m = (*env)->GetMethodID(env, c, name, signature);
    (*env)->DeleteLocalRef(env, c);
    if (m == NULL) return;
    va_list args;
    va_start(args, signature);
    (*env)->CallVoidMethodV(env, callback, m, args);
    va_end(args);
}

static void writeFrame(JNIEnv *env, jobject callback, Frame *f, jlong timeout) {
    jbyteArray a = toArray(env, f->b, f->n);
    call(env, callback, "writeData", "([BJ)V", a, timeout);
    (*env)->DeleteLocalRef(env, a);
}

/* a command whose reply is awaited, with the reply type in byte 0 */
static void command(JNIEnv *env, jobject callback, Frame *f) {
    inFlight = f->b[0];
    writeFrame(env, callback, f, TIMEOUT_MS);
}


static uint64_t hash(uint64_t h, const void *data, size_t length) {
    const unsigned char *p = data;
    for (size_t i = 0; i < length; i++) {
        h ^= p[i];
        h *= 1099511628211ULL;
    }
    return h;
}

static uint64_t hashString(uint64_t h, JNIEnv *env, jstring s) {
    char text[256];
    copyString(env, s, text, sizeof(text));
    return hash(h, text, strlen(text) + 1);
}

static jstring hexString(JNIEnv *env, uint64_t h) {
    char text[17];
    snprintf(text, sizeof(text), "%016llX", (unsigned long long) h);
    return (*env)->NewStringUTF(env, text);
}

#define FN(name) JNICALL Java_kr_co_fenvalix_api_DoorLockApi_##name
#define SIMPLE(name, type) \
    JNIEXPORT void FN(name)(JNIEnv *env, jclass cls, jobject callback) { \
        Frame f = {{0}, 0}; \
        putByte(&f, type); \
        command(env, callback, &f); \
    }
#define ONE_FLAG(name, type) \
    JNIEXPORT void FN(name)(JNIEnv *env, jclass cls, jobject callback, jboolean flag) { \
        Frame f = {{0}, 0}; \
        putByte(&f, type); \
        putByte(&f, flag); \
        command(env, callback, &f); \
    }
#define ONE_STRING(name, type) \
    JNIEXPORT void FN(name)(JNIEnv *env, jclass cls, jobject callback, jstring text) { \
        Frame f = {{0}, 0}; \
        putByte(&f, type); \
        putString(&f, env, text); \
        command(env, callback, &f); \
    }

JNIEXPORT void FN(use)(JNIEnv *env, jclass cls, jobject callback, jint mode, jstring did, jstring key,
                       jshort sequence, jstring extra) {
    session.active = 1;
    session.type = mode == 0xa2 ? SETUP : AUTH;
    copyString(env, did, session.did, sizeof(session.did));
    copyString(env, key, session.key, sizeof(session.key));
    copyString(env, extra, session.extra, sizeof(session.extra));
    session.sequence = sequence;
}

JNIEXPORT void FN(useguest)(JNIEnv *env, jclass cls, jobject callback, jstring did, jstring key) {
    FN(use)(env, cls, callback, 0, did, key, 0, NULL);
    session.type = GUEST;
}

JNIEXPORT void FN(done)(JNIEnv *env, jclass cls) {
    memset(&session, 0, sizeof(session));
    inFlight = 0;
    free(body);
    body = NULL;
}

static void deliver(JNIEnv *env, jobject callback) {
    jbyteArray h = toArray(env, header, headerLength);
    jbyteArray b = bodyLength == 0 ? NULL : toArray(env, body, bodyLength);
    inFlight = 0;
    call(env, callback, "onResult", "([B[B)V", h, b);
}

static void bodyPart(JNIEnv *env, jobject callback, const unsigned char *data, int length) {
    if (length > bodyLength - bodyReceived) length = bodyLength - bodyReceived;
    if (length > 0) memcpy(body + bodyReceived, data, length);
    bodyReceived += length;
    call(env, callback, "onProgress", "(III)V", 1, bodyLength, bodyReceived);
    if (bodyReceived == bodyLength) deliver(env, callback);
}

JNIEXPORT void FN(receive)(JNIEnv *env, jclass cls, jobject callback, jbyteArray buffer) {
    int length = buffer == NULL ? 0 : (*env)->GetArrayLength(env, buffer);
    unsigned char d[1024];
    if (length <= 0 || length > (int) sizeof(d)) return;
    (*env)->GetByteArrayRegion(env, buffer, 0, length, (jbyte *) d);

    switch (d[0]) {
    case 'H':
        if (session.active) {
            Frame f = {{0}, 0};
            putByte(&f, session.type);
            putText(&f, session.did);
            putText(&f, session.key);
            putInt(&f, session.sequence, 2);
            putText(&f, session.extra);
            command(env, callback, &f);
        }
        break;
    case 'R':
        if (length < 4 || 4 + d[1] > length) return;
        headerLength = d[1];
        memcpy(header, d + 4, headerLength);
        free(body);
        bodyLength = d[2] | (d[3] << 8);
        bodyReceived = 0;
        body = malloc(bodyLength + 1);
        if (bodyLength == 0) {
            deliver(env, callback);
        } else {
            bodyPart(env, callback, d + 4 + headerLength, length - 4 - headerLength);
        }
        break;
    case 'C':
        if (body != NULL && bodyReceived < bodyLength) bodyPart(env, callback, d + 1, length - 1);
        break;
    case 'L':
        if (length >= 5) {
            jbyteArray status = toArray(env, d + 1, 4);
            call(env, callback, "onLogStatus", "([B)V", status);
        }
        break;
    }
}

JNIEXPORT void FN(timeout)(JNIEnv *env, jclass cls, jobject callback) {
    if (inFlight == 0) return;
    Frame f = {{0}, 0};
    putInt(&f, GENERAL_ERROR, 4);
    for (int i = 0; i < 8; i++) putByte(&f, session.did[i] ? session.did[i] : '0');
    putByte(&f, inFlight);
    putByte(&f, RESULT_FAILURE);
    memcpy(header, f.b, f.n);
    headerLength = f.n;
    bodyLength = 0;
    deliver(env, callback);
}

JNIEXPORT void FN(doing)(JNIEnv *env, jclass cls, jobject callback) {
    Frame f = {{0}, 0};
    putByte(&f, DOING);
    writeFrame(env, callback, &f, 0);
}

JNIEXPORT void FN(dfu)(JNIEnv *env, jclass cls, jobject callback) {
    Frame f = {{0}, 0};
    putByte(&f, DFU);
    putText(&f, session.did);
    writeFrame(env, callback, &f, 0);
}

JNIEXPORT jstring FN(device)(JNIEnv *env, jclass cls) {
    if (!session.active) return NULL;
    uint64_t h = hash(14695981039346656037ULL, session.did, strlen(session.did) + 1);
    return hexString(env, hash(h, session.key, strlen(session.key) + 1));
}

SIMPLE(codebooklist, 0x13)
SIMPLE(cardread, 0x71)
SIMPLE(cardupdate, 0x51)
SIMPLE(carddelete, 0x52)
SIMPLE(setupread, 0x32)
SIMPLE(counter, 0x42)
SIMPLE(usercodelist, 0x38)
SIMPLE(mobilecard, 0xA1)
SIMPLE(periodread, 0x81)
SIMPLE(setupcardread, 0x91)
SIMPLE(setuptxread, 0x94)
ONE_FLAG(loglist, 0x21)
ONE_FLAG(doorlocklog, 0x61)
ONE_STRING(guestkeydisable, 0x41)
ONE_STRING(programcode, 0x48)

JNIEXPORT void FN(codebookinstall)(JNIEnv *env, jclass cls, jobject callback, jstring codeSet, jstring name) {
    Frame f = {{0}, 0};
    putByte(&f, 0x11);
    putString(&f, env, codeSet);
    putString(&f, env, name);
    command(env, callback, &f);
}

JNIEXPORT void FN(codebookdelete)(JNIEnv *env, jclass cls, jobject callback, jbyteArray index) {
    Frame f = {{0}, 0};
    putByte(&f, 0x12);
    putBytes(&f, env, index);
    command(env, callback, &f);
}

JNIEXPORT void FN(setupdoorlock)(JNIEnv *env, jclass cls, jobject callback, jint volume, jboolean autoDoor,
                                 jboolean cookingMode, jboolean dualAuth, jboolean forcedLock) {
    Frame f = {{0}, 0};
    putByte(&f, 0x33);
    putInt(&f, volume, 4);
    putByte(&f, autoDoor);
    putByte(&f, cookingMode);
    putByte(&f, dualAuth);
    putByte(&f, forcedLock);
    command(env, callback, &f);
}

JNIEXPORT void FN(setupdoorlockex)(JNIEnv *env, jclass cls, jobject callback, jint volume, jboolean autoDoor,
                                   jboolean latch, jboolean forcedLock, jboolean dualHanding, jint presetTime) {
    Frame f = {{0}, 0};
    putByte(&f, 0x33);
    putInt(&f, volume, 4);
    putByte(&f, autoDoor);
    putByte(&f, latch);
    putByte(&f, forcedLock);
    putByte(&f, dualHanding);
    putInt(&f, presetTime, 4);
    command(env, callback, &f);
}

JNIEXPORT void FN(usercode)(JNIEnv *env, jclass cls, jobject callback, jboolean insert, jstring code) {
    Frame f = {{0}, 0};
    putByte(&f, insert ? 0x45 : 0x46);
    putString(&f, env, code);
    command(env, callback, &f);
}

JNIEXPORT void FN(periodwrite)(JNIEnv *env, jclass cls, jobject callback, jint valid, jlong slotTime) {
    Frame f = {{0}, 0};
    putByte(&f, 0x82);
    putInt(&f, valid, 4);
    putInt(&f, slotTime, 8);
    command(env, callback, &f);
}

JNIEXPORT void FN(setupcardwrite)(JNIEnv *env, jclass cls, jobject callback, jint bitCount, jbyteArray excepts) {
    Frame f = {{0}, 0};
    putByte(&f, 0x92);
    putInt(&f, bitCount, 4);
    putBytes(&f, env, excepts);
    command(env, callback, &f);
}

JNIEXPORT void FN(setuptxwrite)(JNIEnv *env, jclass cls, jobject callback, jint power, jint limit) {
    Frame f = {{0}, 0};
    putByte(&f, 0x98);
    putInt(&f, power, 4);
    putInt(&f, limit, 4);
    command(env, callback, &f);
}

JNIEXPORT jstring FN(periodkey)(JNIEnv *env, jclass cls, jstring apEui, jint didLength, jlong slotTime, jlong hours) {
    uint64_t h = hashString(14695981039346656037ULL, env, apEui);
    h = hash(h, &didLength, sizeof(didLength));
    h = hash(h, &slotTime, sizeof(slotTime));
    return hexString(env, hash(h, &hours, sizeof(hours)));
}

JNIEXPORT jstring FN(tempkey)(JNIEnv *env, jclass cls, jstring apEui) {
    return hexString(env, hashString(1469598103934665603ULL, env, apEui));
}

JNIEXPORT jstring FN(guestkey)(JNIEnv *env, jclass cls, jstring did, jstring guestUsers, jbyte keySel,
                               jlong slotTime, jlong validSlot) {
    uint64_t h = hashString(14695981039346656037ULL, env, did);
    h = hashString(h, env, guestUsers);
    h = hash(h, &keySel, sizeof(keySel));
    h = hash(h, &slotTime, sizeof(slotTime));
    return hexString(env, hash(h, &validSlot, sizeof(validSlot)));
}
