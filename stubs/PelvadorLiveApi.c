/*
 * Stand-in for the Pelvador live SDK's native engine, libPelvadorLiveApi.so (see README.md): no
 * network, codecs or GL. What a publisher pushes is relayed, in this process and on the pushing
 * thread, to every player receiving the same url; pixel work is libyuv's, denoising libspeexdsp's.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <libyuv.h>
#include <speex/speex_preprocess.h>

#define NATIVE(r, n, ...) JNIEXPORT r JNICALL Java_com_pelvador_jni_PelvadorLiveApi_##n(JNIEnv *e, jobject o, ##__VA_ARGS__)

enum { OK_PublishConnect = 0, OK_WatchConnect = 2, ERROR_Param = 6, HTTPS_REQUEST_MSG = 202 };
enum { VIDEO, AUDIO, H264, AAC };

typedef struct Live {
	int type, on, w, h, noise, speexFrame, received;
	float vol;
	jobject obs;
	char *url, *monitor;
	SpeexPreprocessState *speex;
	jlong first, last, arrived;
	struct Live *next;
} Live;

static Live *lives;
static int debug;

static jlong now(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

static void set(JNIEnv *e, jobject o, const char *n, jlong v)
{
	(*e)->SetLongField(e, o, (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), n, "J"), v);
}

static Live *live(JNIEnv *e, jobject o)
{
	jlong p = (*e)->GetLongField(e, o, (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), "mNativeObject", "J"));
	return p == -1 ? NULL : (Live *)(intptr_t)p;
}

static Live *publisher(JNIEnv *e, jobject o)
{
	Live *l = live(e, o);
	return l && !l->type ? l : NULL;
}

static jmethodID method(JNIEnv *e, jobject x, const char *n, const char *sig)
{
	return (*e)->GetMethodID(e, (*e)->GetObjectClass(e, x), n, sig);
}

static char *dup(JNIEnv *e, jstring s)
{
	const char *c = (*e)->GetStringUTFChars(e, s, 0);
	char *d = strdup(c);
	(*e)->ReleaseStringUTFChars(e, s, c);
	return d;
}

static void event(JNIEnv *e, Live *l, int what, const char *msg)
{
	if (!l->obs)
		return;
	if (debug)
		fprintf(stderr, "PelvadorLiveApi event %d: %s\n", what, msg);
	(*e)->CallVoidMethod(e, l->obs, method(e, l->obs, "onEvent", "(ILjava/lang/String;)V"), what, (*e)->NewStringUTF(e, msg));
}

NATIVE(void, CreateVinnyLive, jint type)
{
	Live *l = calloc(1, sizeof(Live));
	l->type = type;
	l->vol = 1;
	l->next = lives;
	lives = l;
	set(e, o, "mNativeObject", (intptr_t)l);
}

NATIVE(void, DestoryVinnyLive)
{
	Live *l = live(e, o), **p = &lives;
	if (!l)
		return;
	while (*p != l)
		p = &(*p)->next;
	*p = l->next;
	if (l->obs)
		(*e)->DeleteGlobalRef(e, l->obs);
	if (l->speex)
		speex_preprocess_state_destroy(l->speex);
	free(l->url);
	free(l->monitor);
	free(l);
	set(e, o, "mNativeObject", -1);
}

static jint observe(JNIEnv *e, jobject o, jobject obs, int type, const char *field)
{
	Live *l = live(e, o);
	if (!l || l->type != type || !obs)
		return -1;
	if (l->obs)
		(*e)->DeleteGlobalRef(e, l->obs);
	l->obs = (*e)->NewGlobalRef(e, obs);
	set(e, o, "mNativeDelegateObject", (intptr_t)l->obs);
	set(e, o, field, (intptr_t)l->obs);
	return 0;
}

NATIVE(jint, AddPushObs, jobject obs) { return observe(e, o, obs, 0, "mNativePushDelegateObject"); }
NATIVE(jint, AddPlayerObs, jobject obs) { return observe(e, o, obs, 1, "mNativePlayDelegateObject"); }

NATIVE(jint, SetParam, jstring key, jint value)
{
	Live *l = live(e, o);
	char *k;
	if (!l)
		return -1;
	k = dup(e, key);
	if (!strcmp(k, "width"))
		l->w = value;
	else if (!strcmp(k, "height"))
		l->h = value;
	free(k);
	return 0;
}

NATIVE(jint, SetMonitorLogParam, jstring value)
{
	Live *l = live(e, o);
	if (!l)
		return -1;
	free(l->monitor);
	l->monitor = dup(e, value);
	return 0;
}

static jint start(JNIEnv *e, jobject o, jstring url, int ok)
{
	Live *l = live(e, o);
	char *u;
	if (!l)
		return -1;
	u = dup(e, url);
	if (strncmp(u, "rtmp://", 7) || !u[7]) {
		event(e, l, ERROR_Param, u);
		free(u);
		return -1;
	}
	free(l->url);
	l->url = u;
	l->on = 1;
	l->received = 0;
	event(e, l, ok, u);
	if (l->monitor)
		event(e, l, HTTPS_REQUEST_MSG, l->monitor);
	return 0;
}

static jint stop(JNIEnv *e, jobject o)
{
	Live *l = live(e, o);
	if (!l)
		return -1;
	l->on = 0;
	return 0;
}

NATIVE(jint, StartPublish, jstring url) { return start(e, o, url, OK_PublishConnect); }
NATIVE(jint, StartRecv, jstring url) { return start(e, o, url, OK_WatchConnect); }
NATIVE(jint, StopPublish) { return stop(e, o); }
NATIVE(jint, StopRecv) { return stop(e, o); }

/* 16-bit mono PCM: a copy with the publisher's volume and, when on, Speex's denoiser applied */
static jbyteArray pcm(JNIEnv *e, Live *l, jbyteArray d, jint n)
{
	jbyteArray c = (*e)->NewByteArray(e, n);
	short *s = malloc(n);
	int i, k = n / 2, on = 1;
	(*e)->GetByteArrayRegion(e, d, 0, n, (jbyte *)s);
	for (i = 0; i < k; i++) {
		float v = s[i] * l->vol;
		s[i] = v > 32767 ? 32767 : v < -32768 ? -32768 : v;
	}
	if (l->noise) {
		if (l->speexFrame != k) {
			if (l->speex)
				speex_preprocess_state_destroy(l->speex);
			l->speex = speex_preprocess_state_init(l->speexFrame = k, 44100);
			speex_preprocess_ctl(l->speex, SPEEX_PREPROCESS_SET_DENOISE, &on);
		}
		speex_preprocess_run(l->speex, s);
	}
	(*e)->SetByteArrayRegion(e, c, 0, n, (jbyte *)s);
	free(s);
	return c;
}

static void video(JNIEnv *e, jobject obs, jobject d, jint n, jint w, jint h)
{
	(*e)->CallVoidMethod(e, obs, method(e, obs, "onRawVideo", "([BIII)V"), d, n, w, h);
}

static jint field(JNIEnv *e, jobject x, const char *n)
{
	return (*e)->GetIntField(e, x, (*e)->GetFieldID(e, (*e)->GetObjectClass(e, x), n, "I"));
}

static jint push(JNIEnv *e, jobject o, int kind, jbyteArray d, jint n, jlong ts)
{
	Live *l = publisher(e, o), *p;
	jobject info;
	if (!l || !l->on)
		return -1;
	if (kind == AAC)
		return 0;
	if (kind == AUDIO)
		d = pcm(e, l, d, n);
	for (p = lives; p; p = p->next) {
		if (p->type != 1 || !p->on || strcmp(p->url, l->url))
			continue;
		if (!p->received++) {
			p->first = ts;
			p->arrived = now();
		}
		p->last = ts;
		if (!p->obs)
			continue;
		if (kind == VIDEO)
			video(e, p->obs, d, n, l->w, l->h);
		else if (kind == AUDIO)
			(*e)->CallIntMethod(e, p->obs, method(e, p->obs, "onRawAudio", "([BI)I"), d, n);
		else {
			(*e)->CallIntMethod(e, p->obs, method(e, p->obs, "onHWDecodeVideo", "([BIIIJ)I"), d, n, l->w, l->h, ts);
			info = (*e)->CallObjectMethod(e, p->obs, method(e, p->obs, "getHWDecodeVideo", "()Ljava/lang/Object;"));
			if (info)
				video(e, p->obs, (*e)->GetObjectField(e, info, (*e)->GetFieldID(e, (*e)->GetObjectClass(e, info), "data", "[B")),
					field(e, info, "size"), field(e, info, "width"), field(e, info, "height"));
		}
	}
	return 0;
}

NATIVE(jint, PushVideoData, jbyteArray d, jint t) { return push(e, o, VIDEO, d, (*e)->GetArrayLength(e, d), t); }
NATIVE(jint, PushAudioData, jbyteArray d, jint t) { return push(e, o, AUDIO, d, (*e)->GetArrayLength(e, d), t); }
NATIVE(jint, PushVideoDataMs, jbyteArray d, jint n, jlong t) { return push(e, o, VIDEO, d, n, t); }
NATIVE(jint, PushAudioDataMs, jbyteArray d, jint n, jlong t) { return push(e, o, AUDIO, d, n, t); }
NATIVE(jint, PushH264Data, jbyteArray d, jint n, jint type, jlong t) { return push(e, o, H264, d, n, t); }
NATIVE(jint, PushH264DataTs, jbyteArray d, jint n, jint type, jlong t) { return push(e, o, H264, d, n, t); }
NATIVE(jint, PushAACData, jbyteArray d, jint n, jlong t) { return push(e, o, AAC, d, n, t); }
NATIVE(jint, PushAACDataTs, jbyteArray d, jint n, jint flag, jlong t) { return push(e, o, AAC, d, n, t); }

NATIVE(jint, GetRealityBufferTime)
{
	Live *l = live(e, o);
	jlong t = l && l->received ? l->last - l->first - (now() - l->arrived) : 0;
	return !l || l->type != 1 ? -1 : t < 0 ? 0 : t;
}

NATIVE(jint, SetVolumeAmplificateSize, jfloat f) { Live *l = publisher(e, o); return l ? l->vol = f, 0 : -1; }
NATIVE(jint, OpenNoiseCancelling, jboolean open) { Live *l = publisher(e, o); return l ? l->noise = open, 0 : -1; }

NATIVE(void, EnableDebug, jboolean enable) { debug = enable; }
NATIVE(jstring, TokenTransition, jstring token) { return token; }
NATIVE(jstring, GetMCSDKVersion) { return (*e)->NewStringUTF(e, "1.0 stand-in (no Pelvador engine)"); }

/* The image statics (src a, dst b, w x h): y is the luma size, c x v the chroma plane's */
#define IMG(n, ...) NATIVE(void, n, jbyteArray s, jbyteArray d, jint w, jint h, ##__VA_ARGS__) \
{ \
	uint8_t *a = (*e)->GetPrimitiveArrayCritical(e, s, 0), *b = (*e)->GetPrimitiveArrayCritical(e, d, 0); \
	int y = w * h, c = (w + 1) / 2, v = (h + 1) / 2;
#define END (*e)->ReleasePrimitiveArrayCritical(e, d, b, 0); (*e)->ReleasePrimitiveArrayCritical(e, s, a, JNI_ABORT); }
/* 4-byte pixels to NV21 through I420, the chroma merged V first */
#define NV21(f) \
	uint8_t *u = malloc(2 * c * v); \
	f(a, w * 4, b, w, u, c, u + c * v, c, w, h); \
	MergeUVPlane(u + c * v, c, u, c, b + y, 2 * c, c, v); \
	free(u);

IMG(SwapYV122YuvPlanar) I420Copy(a, w, a + y + c * v, c, a + y, c, b, w, b + y, c, b + y + c * v, c, w, h); END
IMG(SwapYV122SemiPlanar) I420ToNV12(a, w, a + y + c * v, c, a + y, c, b, w, b + y, 2 * c, w, h); END
IMG(SwapNV212YuvPlanar) NV21ToI420(a, w, a + y, 2 * c, b, w, b + y, c, b + y + c * v, c, w, h); END
IMG(SwapNV212SemiPlanar) NV21ToNV12(a, w, a + y, 2 * c, b, w, b + y, 2 * c, w, h); END
IMG(ConvertARGB8888ToYUV420SP) NV21(BGRAToI420) END
IMG(ConvertRGBA8888ToYUV420SP) NV21(ABGRToI420) END
IMG(ConvertABGR8888ToYUV420SP) NV21(RGBAToI420) END
IMG(RGBARotate, jint degree) ARGBRotate(a, w * 4, b, (degree % 180 ? h : w) * 4, w, h, degree); END
IMG(ConvertABGRPlaneToData, jint rowStride, jint pixelStride)
	for (int i = 0; i < y; i++)
		memcpy(b + i * 4, a + i / w * rowStride + i % w * pixelStride, 4);
END
IMG(YUV420spRotate90, jint degree)
	RotatePlane(a, w, b, degree % 180 ? h : w, w, h, degree);
	RotatePlane_16((uint16_t *)(a + y), c, (uint16_t *)(b + y), degree % 180 ? v : c, c, v, degree);
END
IMG(YUV420spToRBGA) NV21ToABGR(a, w, a + y, 2 * c, b, w * 4, w, h); END

NATIVE(void, GLReadPixels, jint x, jint y, jint width, jint height, jint type, jint format)
{
	if (debug)
		fprintf(stderr, "GLReadPixels: the stand-in has no GL context, nothing is read\n");
}
