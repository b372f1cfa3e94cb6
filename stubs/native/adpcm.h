/* Stand-in code shared by the stand-ins for the app's native audio codecs (AudioEncoder, AudioDecoder),
 * not the real thing. Included by those .c files; build.sh does not compile it on its own.
 *
 * Frame layout (IMA ADPCM, 4 bit, mono, 8 kHz), the same for encoder types 5 (ADPCM) and 9 (AMR: the system's
 * libavcodec has no AMR-NB encoder, so type 9 is encoded as ADPCM too and the decoder needs no type):
 *   [s16 predictor LE][u8 step index][u8 0] then 2 samples per byte, first sample in the low nibble.
 * The header holds the coder state before the frame's first sample, so frames decode on their own.
 * 720 samples -> 4 + 360 bytes; 1440 -> 4 + 720 bytes. */
#include <jni.h>
#include <stdint.h>

static const int16_t STEPS[89] = {7,8,9,10,11,12,13,14,16,17,19,21,23,25,28,31,34,37,41,45,50,55,60,66,73,80,88,
	97,107,118,130,143,157,173,190,209,230,253,279,307,337,371,408,449,494,544,598,658,724,796,876,963,1060,
	1166,1282,1411,1552,1707,1878,2066,2272,2499,2749,3024,3327,3660,4026,4428,4871,5358,5894,6484,7132,7845,
	8630,9493,10442,11487,12635,13899,15289,16818,18500,20350,22385,24623,27086,29794,32767};
static const int8_t INDEX[16] = {-1,-1,-1,-1,2,4,6,8,-1,-1,-1,-1,2,4,6,8};

typedef struct { int pred, index; } Adpcm;

/* applies nibble n to the state and returns the new sample */
static int adpcm_step(Adpcm *s, int n) {
	int step = STEPS[s->index], diff = step >> 3;
	if (n & 4) diff += step;
	if (n & 2) diff += step >> 1;
	if (n & 1) diff += step >> 2;
	s->pred += n & 8 ? -diff : diff;
	s->pred = s->pred > 32767 ? 32767 : s->pred < -32768 ? -32768 : s->pred;
	s->index += INDEX[n];
	s->index = s->index < 0 ? 0 : s->index > 88 ? 88 : s->index;
	return s->pred;
}

static int adpcm_encode1(Adpcm *s, int sample) {
	int diff = sample - s->pred, step = STEPS[s->index], n = 0;
	if (diff < 0) { n = 8; diff = -diff; }
	if (diff >= step) { n |= 4; diff -= step; }
	if (diff >= step >> 1) { n |= 2; diff -= step >> 1; }
	if (diff >= step >> 2) n |= 1;
	adpcm_step(s, n);
	return n;
}

static int int_arg(JNIEnv *env, jobjectArray params, int i) {
	jobject o = (*env)->GetObjectArrayElement(env, params, i);
	return (*env)->CallIntMethod(env, o, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), "intValue", "()I"));
}

static void set_result(JNIEnv *env, jobjectArray result, int v) {
	if (!result)
		return;
	jclass c = (*env)->FindClass(env, "java/lang/Integer");
	jobject o = (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "valueOf", "(I)Ljava/lang/Integer;"), v);
	(*env)->SetObjectArrayElement(env, result, 0, o);
}
