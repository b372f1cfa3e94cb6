/* Stand-in code shared by the stand-ins for the app's native video decoders (h264Decoder, cr_vdec,
 * Mpeg4Decoder), not the real thing: a libavcodec decoder and a libswscale conversion to RGB565 LE
 * (stride width*2). Included by those .c files; build.sh does not compile it on its own. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>

typedef struct {
	AVCodecContext *ctx;
	AVPacket *pkt;
	AVFrame *frame;
	struct SwsContext *sws;
} AvDec;

static AvDec *decs[64];

/* returns a handle (index into decs) > 0, or 0 */
static int avdec_open(enum AVCodecID id) {
	for (int h = 1; h < 64; h++) {
		if (decs[h])
			continue;
		const AVCodec *codec = avcodec_find_decoder(id);
		AVCodecContext *ctx = codec ? avcodec_alloc_context3(codec) : NULL;
		if (!ctx)
			return 0;
		ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;
		ctx->thread_count = 1;
		if (avcodec_open2(ctx, codec, NULL) < 0) {
			avcodec_free_context(&ctx);
			return 0;
		}
		AvDec *d = decs[h] = calloc(1, sizeof(AvDec));
		d->ctx = ctx;
		d->pkt = av_packet_alloc();
		d->frame = av_frame_alloc();
		return h;
	}
	return 0;
}

static void avdec_close(int h) {
	AvDec *d = h > 0 && h < 64 ? decs[h] : NULL;
	if (!d)
		return;
	avcodec_free_context(&d->ctx);
	av_packet_free(&d->pkt);
	av_frame_free(&d->frame);
	sws_freeContext(d->sws);
	free(d);
	decs[h] = NULL;
}

/* Decodes in[off..off+len) and writes one RGB565 LE picture into out (cap bytes).
 * With skip, input before the first Annex-B start code is dropped.
 * Returns 0 and sets *w, *h when a picture was written; -1 bad handle, -2 decode error,
 * -3 no picture yet, -4 output too small. */
static int avdec_decode(JNIEnv *env, int h, jbyteArray in, int off, int len, jbyteArray out, int cap,
		int skip, int *w, int *hh) {
	AvDec *d = h > 0 && h < 64 ? decs[h] : NULL;
	if (!d || !in || !out || off < 0 || len < 0 || off + len > (*env)->GetArrayLength(env, in))
		return -1;
	jbyte *src = (*env)->GetByteArrayElements(env, in, NULL);
	uint8_t *p = (uint8_t *)src + off;
	if (skip) {
		int i = 0;
		while (i + 3 <= len && !(p[i] == 0 && p[i + 1] == 0 && p[i + 2] == 1))
			i++;
		if (i > 0 && p[i - 1] == 0)
			i--;
		p += i;
		len -= i;
	}
	int ret = -2;
	if (len > 0 && av_new_packet(d->pkt, len) == 0) {
		memcpy(d->pkt->data, p, len);
		ret = avcodec_send_packet(d->ctx, d->pkt) < 0 ? -2 : 0;
		av_packet_unref(d->pkt);
	}
	(*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
	if (ret)
		return ret;
	if (avcodec_receive_frame(d->ctx, d->frame) < 0)
		return -3;
	AVFrame *f = d->frame;
	if (cap > (*env)->GetArrayLength(env, out))
		cap = (*env)->GetArrayLength(env, out);
	if (f->width * f->height * 2 > cap) {
		av_frame_unref(f);
		return -4;
	}
	d->sws = sws_getCachedContext(d->sws, f->width, f->height, f->format, f->width, f->height,
			AV_PIX_FMT_RGB565LE, SWS_FAST_BILINEAR, NULL, NULL, NULL);
	jbyte *dst = (*env)->GetByteArrayElements(env, out, NULL);
	uint8_t *planes[1] = { (uint8_t *)dst };
	int strides[1] = { f->width * 2 };
	sws_scale(d->sws, (const uint8_t *const *)f->data, f->linesize, 0, f->height, planes, strides);
	(*env)->ReleaseByteArrayElements(env, out, dst, 0);
	*w = f->width;
	*hh = f->height;
	av_frame_unref(f);
	return 0;
}
