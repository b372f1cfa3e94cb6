/*
 * Queues encoded video frames and decodes them on its own thread, pacing output to frame
 * timestamps and drawing each image into a bitmap from the renderer. pushData parses incoming
 * buffers, and enqueue adds the frames and wakes the thread. run takes frames in order, drops
 * backlog up to a key frame, waits for a key frame after a gap, sleeps to match timestamps and
 * calls decodeFrame. Frames that are skipped go to the frame callback. start must succeed before
 * decoding begins, and stop ends the thread before releasing the decoder.
 */
package android.codec;

import android.graphics.Bitmap;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

import junit.framework.Assert;

import libs.Decoder;
import libs.DecoderConfig;
import libs.H264Decoder;
import libs.Mpeg4Decoder;
import libs.NativeDecoder;
import libs.VideoDecoder;
import app.dispatch.EncodedFrame;
import util.FileUtils;

public class VideoDecodeThread implements Runnable {
    /**
     * run grows it to each new frame size before decoding into it, and stop frees it.
     */
    protected final FrameBuffer buffer = new FrameBuffer(this);
    protected BacklogPolicy backlogPolicy;
    protected DecodeListener decodeListener;
    /**
     * Target queue span in milliseconds for the pacing formula; setDelayMs keeps it within 0 to
     * 3000.
     */
    protected int delayMs = 1000;
    /**
     * Queue length above which run drops frames; recomputed from the frame area whenever the
     * buffer is resized.
     */
    private int maxBacklog = 80;
    protected FrameRenderer renderer;
    protected FrameCallback frameCallback;
    protected final ConcurrentLinkedQueue<EncodedFrame> queue = new ConcurrentLinkedQueue<>();

    protected Decoder decoder;
    protected volatile Thread thread;

    /**
     * Scales the frame gap by e raised to the seconds by which the queue span falls short of the
     * target. With a 40 ms gap and a 1000 ms target, a 1000 ms span gives 40, a 2000 ms span about
     * 14 and an empty queue about 108, so a long queue plays faster and a short one slower.
     */
    public static final int computeDelay(int transferRate, int timeSpan, int targetDelay) {
        return (int) (Math.exp(((double) (targetDelay - timeSpan)) / 1000.0d) * ((double) transferRate));
    }

    /**
     * Last minus first timestamp in queue order, 0 for an empty or single-frame queue; the
     * iterator tolerates concurrent offers and polls.
     */
    private static long queueSpan(ConcurrentLinkedQueue<EncodedFrame> queue) {
        Iterator<EncodedFrame> iterator = queue.iterator();
        long lastTime = -1L;
        long firstTime = -1L;
        while (iterator.hasNext()) {
            EncodedFrame frame = iterator.next();
            if (firstTime == -1L) {
                firstTime = frame.timestamp;
            }
            if (!iterator.hasNext()) {
                lastTime = frame.timestamp;
            }
        }
        return lastTime - firstTime;
    }

    private static boolean hasValidSize(EncodedFrame frame) {
        // The limit on width times height times 2 matches FrameBuffer's two bytes per pixel, so
        // resizing for an accepted frame cannot overflow an int.
        return frame.width > 0 && frame.height > 0 && (long) frame.width * frame.height * 2L <= Integer.MAX_VALUE;
    }

    /**
     * Relative to offset, the frame type is at byte 16, the width and height shorts are at 20 and
     * 22, and the flags byte at 36 is stored as extra. The payload follows byte 48. Returns null
     * for a missing buffer, a negative offset, fewer than 48 bytes, a range past the buffer end or
     * a nonpositive size.
     */
    public static EncodedFrame parseEncodedFrame(int buffCategory, long timestamp, byte[] buff, int offset, int length) {
        if (buff == null || offset < 0 || length < 36 + 12 || length > buff.length - offset) {
            return null;
        }
        int bodyPos = offset + 8 + 12 + 16;
        byte flags = buff[bodyPos];
        byte frameType = buff[offset + 8 + 8];
        EncodedFrame frame = new EncodedFrame((byte) buffCategory, buff, bodyPos + 12, length - 36 - 12, frameType, timestamp);
        frame.extra = flags;
        frame.width = FileUtils.readShort(buff, offset + 8 + 12, true);
        frame.height = FileUtils.readShort(buff, offset + 8 + 12 + 2, true);
        return hasValidSize(frame) ? frame : null;
    }

    /**
     * Same checks with a 24-byte minimum; the payload starts at byte 20, where width and height
     * are also read, and runs length minus 20 bytes.
     */
    public static EncodedFrame parseRawFrame(int rawCategory, long frameTimeStampMs, byte[] buff, int offset, int length) {
        if (buff == null || offset < 0 || length < 8 + 12 + 4 || length > buff.length - offset) {
            return null;
        }
        byte frameType = buff[offset + 8 + 8];
        EncodedFrame frame = new EncodedFrame((byte) rawCategory, buff, offset + 8 + 12, length - 20, frameType, frameTimeStampMs);
        frame.width = FileUtils.readShort(buff, offset + 8 + 12, true);
        frame.height = FileUtils.readShort(buff, offset + 8 + 12 + 2, true);
        return hasValidSize(frame) ? frame : null;
    }

    private void dispatchFrame(EncodedFrame frame) {
        FrameCallback frameCallback = this.frameCallback;
        if (frameCallback != null) {
            frameCallback.onFrameReady(frame);
        }
    }

    /**
     * mediaType 0 picks H264Decoder for streamType 0 or Mpeg4Decoder for 1, and mediaType 1 picks
     * VideoDecoder; any other pair fails the assertion and throws.
     */
    public VideoDecodeThread(int mediaType, int streamType) {
        if (mediaType == 0) {
            if (streamType == 0) {
                decoder = new H264Decoder();
            } else if (streamType == 1) {
                decoder = new Mpeg4Decoder();
            } else {
                Assert.assertTrue(false);
            }
        } else if (mediaType == 1) {
            decoder = new VideoDecoder();
        } else {
            Assert.assertTrue(false);
        }
    }

    /**
     * Only a NativeDecoder gets a config; others are initialised with null. The thread starts only
     * when init returns 0, and that code is returned either way.
     */
    public int start() {
        DecoderConfig decoderConfig = null;
        if (decoder instanceof NativeDecoder) {
            decoderConfig = new DecoderConfig(Objects.requireNonNull((NativeDecoder) decoder));
        }
        int code = decoder.init(decoderConfig);
        if (code == 0) {
            this.thread = new Thread(this, "VideoDecodeShell");
            this.thread.start();
            Thread.yield();
        }
        return code;
    }

    protected int decodeFrame(EncodedFrame frame) {
        //从videoframe读出来pixel
        int[] size = new int[2];
        // Writes into the buffer's pixels, which run has already sized for this frame, and reports
        // the decoded width and height in size; the listener hears every attempt, failed ones
        // included.
        int code = decoder.decodeFrame(frame, buffer.pixels, size);
        if (decodeListener != null) {
            decodeListener.onFrameDecoded(code, frame);
        }
        if (code == 0) {
            // Copied to a local because stop clears the field from another thread.
            FrameRenderer renderer = this.renderer;
            if (renderer != null) {
                Bitmap bitmap = renderer.obtainBitmap(this, size[0], size[1]);
                if (bitmap != null) {
                    // copyPixelsFromBuffer needs enough bytes to fill the bitmap, so the renderer
                    // must return one no larger in bytes than buffer.pixels.
                    bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(buffer.pixels));
                    renderer.onBitmapReady(this, bitmap);
                }
            }
        }
        return code;
    }

    /**
     * Only category 1 is parsed and queued; other categories and malformed buffers are ignored,
     * and the current queue length is returned in every case.
     */
    public int pushData(@SuppressWarnings("UnusedParameters") Object sender, int category, long timecode, byte[] buff, int offset, int length) {
        if (category == 1) {
            EncodedFrame ef = decoder instanceof NativeDecoder ?
                    parseEncodedFrame(category, timecode, buff, offset, length)
                    :parseRawFrame(category, timecode, buff, offset, length);
            if (ef != null) {
                enqueue(ef);
            }
        }
        return queue.size();
    }

    /**
     * Clamped, so 5000 becomes 3000 and -10 becomes 0.
     */
    public void setDelayMs(int delayMs) {
        if (delayMs < 0) {
            delayMs = 0;
        } else if (delayMs > 3000) {
            delayMs = 3000;
        }
        this.delayMs = delayMs;
    }

    public void setDecodeListener(DecodeListener decodeListener) {
        this.decodeListener = decodeListener;
    }

    public void setFrameCallback(FrameCallback frameCallback) {
        this.frameCallback = frameCallback;
    }

    public void setRenderer(FrameRenderer frameRenderer) {
        this.renderer = frameRenderer;
    }

    public void setBacklogPolicy(BacklogPolicy backlogPolicy) {
        this.backlogPolicy = backlogPolicy;
    }

    public void stop() {
        // Cleared first so later decodes stop delivering bitmaps while the thread winds down.
        this.renderer = null;
        if (this.thread != null) {
            Thread thread = this.thread;
            this.thread = null;
            thread.interrupt();
            // The decoder is released only after the thread ended; an interrupt of the caller is
            // kept for it.
            boolean interrupted = false;
            while (thread.isAlive()) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        // Runs whether or not a thread was started.
        this.decoder.release();
        this.queue.clear();
        this.buffer.resize(0, 0);
    }

    /**
     * Notifies only on the step from empty to non-empty, since the run loop waits only after
     * finding the queue empty under the same lock.
     */
    public void enqueue(EncodedFrame frame) {
        synchronized (this) {
            boolean wasEmpty = this.queue.isEmpty();
            Assert.assertTrue(this.queue.offer(frame));
            if (wasEmpty) {
                notify();
            }
        }
    }

    public EncodedFrame dequeue() {
        // Non-blocking; returns null when the queue is empty.
        return queue.poll();
    }

    public boolean isQueueEmpty() {
        return queue.isEmpty();
    }

    @Override
    public void run() {
        Assert.assertTrue(this.thread == Thread.currentThread());
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
        long lastDecodeTimestampMs = 0;
        boolean findKeyFrame = true;
        long lastTimeMs = 0L;
        while (this.thread != null) {
            int backlogSize = this.queue.size();
            // A null policy counts as 0, allowing the default drop.
            int decision = this.backlogPolicy != null ? this.backlogPolicy.evaluateBacklog(this, backlogSize) : 0;
            if (decision == 0) {
                // Drops from the head up to the next key frame, which stays queued. Each dropped
                // frame goes to the frame callback and advances lastTimeMs, so pacing measures
                // from it.
                if (backlogSize > this.maxBacklog) {
                    EncodedFrame f;
                    Log.d("VideoDecodeShell", String.format("frames size is %d.", backlogSize));
                    // drop queued frames up to the next key frame
                    do {
                        f = this.queue.peek();
                        if (f == null || f.isKeyFrame()) {
                            break;
                        }
                        f = dequeue();
                        if (f == null) {
                            break;
                        }
                        lastTimeMs = f.timestamp;
                        dispatchFrame(f);
                    } while (f != null && !f.isKeyFrame());
                    // f is null only when the queue ran out before a key frame; decoding then
                    // waits for the next key frame.
                    if (f == null) {
                        findKeyFrame = true;
                    }
                } else if (backlogSize > this.maxBacklog / 2 && queueSpan(this.queue) > 3000L) {
                }
            }

            EncodedFrame frame = dequeue();
            if (frame == null) {
                synchronized (this) {
                    try {
                        // Checking again under the lock pairs with enqueue's notify on the
                        // empty-to-non-empty step, so a frame added after the poll is not missed.
                        if (this.queue.isEmpty()) {
                            wait();
                        }
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                        // The interrupt is restored and the loop re-checks the thread field, which
                        // stop has cleared.
                        Thread.currentThread().interrupt();
                    }
                    continue;
                }
            }
            Assert.assertNotNull(frame);
            // After start or an emptied backlog, frames before the first key frame go to the
            // callback undecoded.
            if (findKeyFrame) {
                if (!frame.isKeyFrame()) {
                    dispatchFrame(frame);
                    continue;
                }
                findKeyFrame = false;
            }
            // The first decoded frame is not delayed. Later frames wait the pacing value minus the
            // time since the last decode: with a 40 ms gap, a span equal to delayMs and 15 ms
            // elapsed, the thread sleeps 25 ms.
            if (lastDecodeTimestampMs != 0) {
                long elapsed = System.currentTimeMillis() - lastDecodeTimestampMs;
                long dt = frame.timestamp - lastTimeMs;
                try {
                    int delay = (int) (computeDelay((int) dt, (int) queueSpan(this.queue), this.delayMs) - elapsed);
                    if (delay > 0) {
                        Thread.sleep(delay);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
            lastDecodeTimestampMs = System.currentTimeMillis();
            lastTimeMs = frame.timestamp;
            // Reallocates only when the frame is wider or taller than the buffer. maxBacklog
            // becomes 6144000 divided by the frame area, at least 2: 320x240 gives 80, 640x480
            // gives 20 and 1920x1080 gives 2.
            if (!this.buffer.fits(frame.width, frame.height)) {
                int frameSize = frame.width * frame.height;
                Assert.assertNotSame(0, frameSize);
                this.maxBacklog = 6144000 / frameSize;
                if (this.maxBacklog < 2) {
                    this.maxBacklog = 2;
                }
                this.buffer.resize(frame.width, frame.height);
            }
            int code = decodeFrame(frame);
            if (code != 0) {
                Log.e("VideoDecodeShell", "decode a frame error, error code = " + code);
            }
        }
    }
}
