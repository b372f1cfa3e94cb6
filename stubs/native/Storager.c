/* Stand-in for the app's native library "Storager" (libs.ReaderWriter), not the real thing: written from
 * its Java callers' contract. A container of its own, not AVI:
 *   file = records [u8 kind (1 video, 2 remote audio, 3 local audio)][u32 len LE][len bytes], where the
 *   bytes are exactly what was pumped: the 12-byte time header [u32 wall s][u32 ts ms][u8 key][3 x 0]
 *   (LE) followed by the 28-byte video header + H.264, or by the encoded audio.
 * Reads copy a whole record to buf+off and set size[0] to its length minus the 12-byte header (-9 with
 * size[0] = the record length when size[0] was smaller), ts[0] to its ms timestamp minus that of the
 * file's first video record (so the first video frame is 0, as the seek bar counts), key[0] to byte 8.
 * fileTimeInterval = that relative time of the last video record. setCurrentPos(pos) takes the same
 * relative ms (seek-bar progress) and moves the video cursor to the first video record at or after pos:
 * readNextVideoKeyFrm returns the first key frame from there on, readPrevVideoKeyFrm the last one up to
 * there (-102 when there is none); both move the audio cursors to the key frame's place in the file. */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>

typedef struct { long pos; int len; uint8_t kind, key; uint32_t ts; } Rec;
typedef struct { FILE *f; Rec *recs; int n, cur[4], last; uint32_t first; int has[4]; } Reader;

static FILE *writers[64];
static Reader *readers[64];

JNIEXPORT jint JNICALL Java_libs_ReaderWriter_writer_1create(JNIEnv *env, jobject self, jstring file, jint flag,
		jint bufLen, jint timeLen, jint dataLen, jint count) {
	int h = 1;
	while (h < 64 && writers[h])
		h++;
	if (h == 64)
		return 0;
	const char *path = (*env)->GetStringUTFChars(env, file, NULL);
	writers[h] = fopen(path, "wb");
	(*env)->ReleaseStringUTFChars(env, file, path);
	return writers[h] ? h : 0;
}

JNIEXPORT void JNICALL Java_libs_ReaderWriter_writer_1close(JNIEnv *env, jobject self, jint h) {
	if (h > 0 && h < 64 && writers[h]) {
		fclose(writers[h]);
		writers[h] = NULL;
	}
}

static jint pump(JNIEnv *env, jint h, int kind, jbyteArray buf, jint off, jint len) {
	FILE *f = h > 0 && h < 64 ? writers[h] : NULL;
	if (!f || len < 12)
		return -1;
	uint8_t *b = malloc(len + 5);
	b[0] = kind;
	for (int i = 0; i < 4; i++)
		b[1 + i] = (uint32_t)len >> (8 * i);
	(*env)->GetByteArrayRegion(env, buf, off, len, (jbyte *)b + 5);
	int ok = !(*env)->ExceptionCheck(env) && fwrite(b, len + 5, 1, f) == 1 && fflush(f) == 0;
	free(b);
	return ok ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_libs_ReaderWriter_pumpVideo(JNIEnv *env, jobject self, jint h, jbyteArray buf, jint off, jint len) {
	return pump(env, h, 1, buf, off, len);
}

JNIEXPORT jint JNICALL Java_libs_ReaderWriter_pumpRemoteAudio(JNIEnv *env, jobject self, jint h, jbyteArray buf, jint off, jint len) {
	return pump(env, h, 2, buf, off, len);
}

JNIEXPORT jint JNICALL Java_libs_ReaderWriter_pumpLocalAudio(JNIEnv *env, jobject self, jint h, jbyteArray buf, jint off, jint len) {
	return pump(env, h, 3, buf, off, len);
}

JNIEXPORT jint JNICALL Java_libs_ReaderWriter_reader_1create(JNIEnv *env, jobject self, jstring file, jint flag) {
	int h = 1;
	while (h < 64 && readers[h])
		h++;
	const char *path = (*env)->GetStringUTFChars(env, file, NULL);
	FILE *f = h < 64 ? fopen(path, "rb") : NULL;
	(*env)->ReleaseStringUTFChars(env, file, path);
	if (!f)
		return 0;
	Reader *r = readers[h] = calloc(1, sizeof(Reader));
	r->f = f;
	r->last = -1;
	uint8_t b[17];
	int cap = 0;
	fseek(f, 0, SEEK_END);
	long end = ftell(f);
	rewind(f);
	/* index every complete record; a torn tail (recording cut short) is ignored */
	while (fread(b, 17, 1, f) == 1) {
		Rec c = { ftell(f) - 12, b[1] | b[2] << 8 | b[3] << 16 | (uint32_t)b[4] << 24, b[0], b[13],
				b[9] | b[10] << 8 | b[11] << 16 | (uint32_t)b[12] << 24 };
		if (c.len < 12 || c.kind < 1 || c.kind > 3 || c.pos + c.len > end)
			break;
		fseek(f, c.pos + c.len, SEEK_SET);
		if (r->n == cap)
			r->recs = realloc(r->recs, (cap = cap ? cap * 2 : 256) * sizeof(Rec));
		if (c.kind == 1) {
			if (!r->has[1])
				r->first = c.ts;
			r->last = r->n;
		}
		r->has[c.kind] = 1;
		r->recs[r->n++] = c;
	}
	return h;
}

JNIEXPORT void JNICALL Java_libs_ReaderWriter_reader_1close(JNIEnv *env, jobject self, jint h) {
	Reader *r = h > 0 && h < 64 ? readers[h] : NULL;
	if (r) {
		fclose(r->f);
		free(r->recs);
		free(r);
		readers[h] = NULL;
	}
}

JNIEXPORT jint JNICALL Java_libs_ReaderWriter_queryStreamInfo(JNIEnv *env, jobject self, jint h, jobject info) {
	Reader *r = h > 0 && h < 64 ? readers[h] : NULL;
	if (!r)
		return -1;
	jclass c = (*env)->GetObjectClass(env, info);
	(*env)->SetBooleanField(env, info, (*env)->GetFieldID(env, c, "videoExist", "Z"), r->has[1]);
	(*env)->SetBooleanField(env, info, (*env)->GetFieldID(env, c, "remoteAudioExist", "Z"), r->has[2]);
	(*env)->SetBooleanField(env, info, (*env)->GetFieldID(env, c, "localAudioExist", "Z"), r->has[3]);
	(*env)->SetIntField(env, info, (*env)->GetFieldID(env, c, "fileTimeInterval", "I"),
			r->last < 0 ? 0 : (jint)(r->recs[r->last].ts - r->first));
	return 0;
}

/* copies record i out as described at the top; the cursor of its kind moves past it */
static jint read_rec(JNIEnv *env, Reader *r, int i, jintArray ts, jbyteArray buf, jint off, jintArray size, jintArray key) {
	Rec *c = &r->recs[i];
	jint cap, v;
	(*env)->GetIntArrayRegion(env, size, 0, 1, &cap);
	if (c->len > cap || off + c->len > (*env)->GetArrayLength(env, buf)) {
		(*env)->SetIntArrayRegion(env, size, 0, 1, &c->len);
		return -9;
	}
	uint8_t *b = malloc(c->len);
	fseek(r->f, c->pos, SEEK_SET);
	if (fread(b, c->len, 1, r->f) != 1) {
		free(b);
		return -1;
	}
	(*env)->SetByteArrayRegion(env, buf, off, c->len, (jbyte *)b);
	free(b);
	v = (jint)(c->ts - r->first);
	(*env)->SetIntArrayRegion(env, ts, 0, 1, &v);
	v = c->len - 12;
	(*env)->SetIntArrayRegion(env, size, 0, 1, &v);
	if (key) {
		v = c->key;
		(*env)->SetIntArrayRegion(env, key, 0, 1, &v);
	}
	r->cur[c->kind] = i + 1;
	return 0;
}

static jint read_next(JNIEnv *env, jint h, int kind, jintArray ts, jbyteArray buf, jint off, jintArray size, jintArray key) {
	Reader *r = h > 0 && h < 64 ? readers[h] : NULL;
	if (!r)
		return -1;
	int i = r->cur[kind];
	while (i < r->n && r->recs[i].kind != kind)
		i++;
	return i < r->n ? read_rec(env, r, i, ts, buf, off, size, key) : -8;
}

JNIEXPORT jint JNICALL Java_libs_ReaderWriter_readNextVideo(JNIEnv *env, jobject self, jint h, jintArray ts, jbyteArray buf,
		jint off, jintArray size, jintArray key) {
	return read_next(env, h, 1, ts, buf, off, size, key);
}

JNIEXPORT jint JNICALL Java_libs_ReaderWriter_readNextRemoteAudio(JNIEnv *env, jobject self, jint h, jintArray ts,
		jbyteArray buf, jint off, jintArray size, jintArray key) {
	return read_next(env, h, 2, ts, buf, off, size, key);
}

JNIEXPORT jint JNICALL Java_libs_ReaderWriter_readNextLocalAudio(JNIEnv *env, jobject self, jint h, jintArray ts,
		jbyteArray buf, jint off, jintArray size, jintArray key) {
	return read_next(env, h, 3, ts, buf, off, size, key);
}

static jint read_key(JNIEnv *env, jint h, int dir, jintArray ts, jbyteArray buf, jint off, jintArray size) {
	Reader *r = h > 0 && h < 64 ? readers[h] : NULL;
	if (!r)
		return -1;
	int i = r->cur[1];
	if (dir < 0 && i >= r->n)
		i = r->n - 1;
	while (i >= 0 && i < r->n && !(r->recs[i].kind == 1 && r->recs[i].key == 1))
		i += dir;
	if (i < 0 || i >= r->n)
		return -102;
	jint ret = read_rec(env, r, i, ts, buf, off, size, NULL);
	if (ret == 0)
		r->cur[2] = r->cur[3] = i;
	return ret;
}

JNIEXPORT jint JNICALL Java_libs_ReaderWriter_readNextVideoKeyFrm(JNIEnv *env, jobject self, jint h, jintArray ts,
		jbyteArray buf, jint off, jintArray size) {
	return read_key(env, h, 1, ts, buf, off, size);
}

JNIEXPORT jint JNICALL Java_libs_ReaderWriter_readPrevVideoKeyFrm(JNIEnv *env, jobject self, jint h, jintArray ts,
		jbyteArray buf, jint off, jintArray size) {
	return read_key(env, h, -1, ts, buf, off, size);
}

JNIEXPORT jint JNICALL Java_libs_ReaderWriter_setCurrentPos(JNIEnv *env, jobject self, jint h, jint pos) {
	Reader *r = h > 0 && h < 64 ? readers[h] : NULL;
	if (!r)
		return -1;
	int i = 0;
	while (i < r->n && !(r->recs[i].kind == 1 && (int32_t)(r->recs[i].ts - r->first) >= pos))
		i++;
	r->cur[1] = i;
	return 0;
}
