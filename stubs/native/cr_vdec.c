/* Stand-in for the app's native library "cr_vdec" (libs.VideoDecoder), not the real thing: written from
 * its Java callers' contract. Input starts at the 28-byte video header and is decoded
 * as H.264 from its first start code with libavcodec, to RGB565 LE (see avdec.h). */
#include "avdec.h"

JNIEXPORT void JNICALL Java_libs_VideoDecoder_gloable_1init(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_libs_VideoDecoder_gloable_1terminate(JNIEnv *env, jobject self) {
}

JNIEXPORT jint JNICALL Java_libs_VideoDecoder_create(JNIEnv *env, jobject self) {
	return avdec_open(AV_CODEC_ID_H264);
}

JNIEXPORT void JNICALL Java_libs_VideoDecoder_close(JNIEnv *env, jobject self, jint h) {
	avdec_close(h);
}

JNIEXPORT jint JNICALL Java_libs_VideoDecoder_decode(JNIEnv *env, jobject self, jint h, jintArray lastKeyFrmBufLen,
		jobject param) {
	jclass c = (*env)->GetObjectClass(env, param);
	jobject in = (*env)->GetObjectField(env, param, (*env)->GetFieldID(env, c, "buffer", "[B"));
	jobject out = (*env)->GetObjectField(env, param, (*env)->GetFieldID(env, c, "imgRGB", "[B"));
	jint off = (*env)->GetIntField(env, param, (*env)->GetFieldID(env, c, "offset", "I"));
	jint len = (*env)->GetIntField(env, param, (*env)->GetFieldID(env, c, "length", "I"));
	int w, hh;
	int ret = avdec_decode(env, h, in, off, len, out, out ? (*env)->GetArrayLength(env, out) : 0, 1, &w, &hh);
	if (ret == 0) {
		(*env)->SetIntField(env, param, (*env)->GetFieldID(env, c, "imgWidth", "I"), w);
		(*env)->SetIntField(env, param, (*env)->GetFieldID(env, c, "imgHeight", "I"), hh);
	}
	return ret;
}
