/* Stand-in for the app's native library "AudioDecoder" (libs.CRAudioDecoder), not the real thing: written
 * from its Java callers' contract. Decodes the IMA ADPCM frames of adpcm.h; each frame
 * carries its own state, so handles hold none. callMethod: "create" -> handle, "decode"(h, byte[] in, inOff,
 * inLen, short[] out, outOff, int[] ret {capacity in shorts, samples out}) -> 0 or -1 (bad handle/arguments,
 * frame under 4 bytes, output too small), "close"(h). */
#include <stdlib.h>
#include <string.h>
#include "adpcm.h"

static int used[64];

JNIEXPORT void JNICALL Java_libs_CRAudioDecoder_callMethod(JNIEnv *env, jclass cls, jstring jname,
		jobjectArray result, jobjectArray params) {
	const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
	if (!strcmp(name, "create")) {
		int h = 1;
		while (h < 64 && used[h])
			h++;
		if (h < 64)
			used[h] = 1;
		set_result(env, result, h < 64 ? h : 0);
	} else if (!strcmp(name, "close")) {
		int h = int_arg(env, params, 0);
		if (h > 0 && h < 64)
			used[h] = 0;
	} else if (!strcmp(name, "decode")) {
		int h = int_arg(env, params, 0), inOff = int_arg(env, params, 2), inLen = int_arg(env, params, 3);
		int outOff = int_arg(env, params, 5);
		jbyteArray in = (*env)->GetObjectArrayElement(env, params, 1);
		jshortArray out = (*env)->GetObjectArrayElement(env, params, 4);
		jintArray ret = (*env)->GetObjectArrayElement(env, params, 6);
		jint cap;
		(*env)->GetIntArrayRegion(env, ret, 0, 1, &cap);
		jint n = (inLen - 4) * 2;
		if (h <= 0 || h >= 64 || !used[h] || inLen < 4 || n > cap || outOff + n > (*env)->GetArrayLength(env, out)
				|| inOff + inLen > (*env)->GetArrayLength(env, in)) {
			set_result(env, result, -1);
		} else {
			uint8_t *b = malloc(inLen);
			jshort *pcm = malloc(n * sizeof(jshort) + 2);
			(*env)->GetByteArrayRegion(env, in, inOff, inLen, (jbyte *)b);
			Adpcm s = { (int16_t)(b[0] | b[1] << 8), b[2] > 88 ? 88 : b[2] };
			for (int i = 0; i < n; i++)
				pcm[i] = adpcm_step(&s, b[4 + i / 2] >> (i & 1 ? 4 : 0) & 15);
			(*env)->SetShortArrayRegion(env, out, outOff, n, pcm);
			(*env)->SetIntArrayRegion(env, ret, 0, 1, &n);
			free(b);
			free(pcm);
			set_result(env, result, 0);
		}
	}
	(*env)->ReleaseStringUTFChars(env, jname, name);
}
