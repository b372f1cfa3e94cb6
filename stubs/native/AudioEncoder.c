/* Stand-in for the app's native library "AudioEncoder" (libs.CRAudioEncoder), not the real thing: written
 * from its Java callers' contract. IMA ADPCM for both encoder types; frame layout in
 * adpcm.h. callMethod: "create"(type) -> handle, "encode"(h, short[] in, inOff, inLen, byte[] out, outOff,
 * int[] ret {capacity in, bytes out}) -> 0 or -1 (bad handle/arguments, output too small), "close"(h). */
#include <stdlib.h>
#include <string.h>
#include "adpcm.h"

static Adpcm *states[64];

JNIEXPORT void JNICALL Java_libs_CRAudioEncoder_callMethod(JNIEnv *env, jclass cls, jstring jname,
		jobjectArray result, jobjectArray params) {
	const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
	if (!strcmp(name, "create")) {
		int h = 1;
		while (h < 64 && states[h])
			h++;
		if (h < 64)
			states[h] = calloc(1, sizeof(Adpcm));
		set_result(env, result, h < 64 ? h : 0);
	} else if (!strcmp(name, "close")) {
		int h = int_arg(env, params, 0);
		if (h > 0 && h < 64) {
			free(states[h]);
			states[h] = NULL;
		}
	} else if (!strcmp(name, "encode")) {
		int h = int_arg(env, params, 0), inOff = int_arg(env, params, 2), inLen = int_arg(env, params, 3);
		int outOff = int_arg(env, params, 5);
		jshortArray in = (*env)->GetObjectArrayElement(env, params, 1);
		jbyteArray out = (*env)->GetObjectArrayElement(env, params, 4);
		jintArray ret = (*env)->GetObjectArrayElement(env, params, 6);
		jint cap;
		(*env)->GetIntArrayRegion(env, ret, 0, 1, &cap);
		jint n = 4 + (inLen + 1) / 2;
		Adpcm *s = h > 0 && h < 64 ? states[h] : NULL;
		if (!s || n > cap || outOff + n > (*env)->GetArrayLength(env, out)
				|| inOff + inLen > (*env)->GetArrayLength(env, in)) {
			set_result(env, result, -1);
		} else {
			jshort *pcm = malloc(inLen * sizeof(jshort) + 2);
			uint8_t *b = calloc(n, 1);
			(*env)->GetShortArrayRegion(env, in, inOff, inLen, pcm);
			b[0] = s->pred & 255;
			b[1] = s->pred >> 8 & 255;
			b[2] = s->index;
			for (int i = 0; i < inLen; i++)
				b[4 + i / 2] |= adpcm_encode1(s, pcm[i]) << (i & 1 ? 4 : 0);
			(*env)->SetByteArrayRegion(env, out, outOff, n, (jbyte *)b);
			(*env)->SetIntArrayRegion(env, ret, 0, 1, &n);
			free(pcm);
			free(b);
			set_result(env, result, 0);
		}
	}
	(*env)->ReleaseStringUTFChars(env, jname, name);
}
