/* Stand-in for the app's native library "h264Decoder" (libs.H264Decoder), not the real thing: written
 * from its Java callers' contract. Decodes H.264 Annex-B with the system's libavcodec and
 * converts to RGB565 LE with libswscale (see avdec.h). */
#include "avdec.h"

JNIEXPORT jint JNICALL Java_libs_H264Decoder_open(JNIEnv *env, jobject self, jint w, jint h) {
	return avdec_open(AV_CODEC_ID_H264);
}

JNIEXPORT void JNICALL Java_libs_H264Decoder_close(JNIEnv *env, jobject self, jint h) {
	avdec_close(h);
}

/* p = {offset, length, flag, rgbLength (capacity in, bytes out), width, height} */
JNIEXPORT jint JNICALL Java_libs_H264Decoder_decode(JNIEnv *env, jobject self, jint h, jbyteArray in,
		jbyteArray out, jintArray params) {
	jint p[6];
	(*env)->GetIntArrayRegion(env, params, 0, 6, p);
	int w, hh;
	int ret = avdec_decode(env, h, in, p[0], p[1], out, p[3], 1, &w, &hh);
	if (ret == 0) {
		p[3] = w * hh * 2;
		p[4] = w;
		p[5] = hh;
		(*env)->SetIntArrayRegion(env, params, 0, 6, p);
	}
	return ret;
}
