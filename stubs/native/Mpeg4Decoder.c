/* Stand-in for the app's native library "Mpeg4Decoder" (libs.Mpeg4Decoder), not the real thing: written
 * from its Java callers' contract. decode takes no handle, so it uses the decoder
 * opened last. libavcodec MPEG-4 Part 2 to RGB565 LE (see avdec.h). */
#include "avdec.h"

static int last;

JNIEXPORT jint JNICALL Java_libs_Mpeg4Decoder_open(JNIEnv *env, jobject self) {
	return last = avdec_open(AV_CODEC_ID_MPEG4);
}

JNIEXPORT jint JNICALL Java_libs_Mpeg4Decoder_close(JNIEnv *env, jobject self, jint h) {
	avdec_close(h);
	return 0;
}

JNIEXPORT jint JNICALL Java_libs_Mpeg4Decoder_decode(JNIEnv *env, jobject self, jbyteArray in, jint off,
		jint len, jbyteArray out, jintArray param) {
	int w, h;
	return avdec_decode(env, last, in, off, len, out, out ? (*env)->GetArrayLength(env, out) : 0, 0, &w, &h);
}
