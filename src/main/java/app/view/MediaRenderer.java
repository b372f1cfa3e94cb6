/*
 * Plays frames from a PlaybackController on a thread of its own. submitFrame puts frames on a
 * bounded queue, and run takes them and decodes them: video through the surface view's hardware
 * path or the software Decoder into bitmapBuffer and a Bitmap, audio through CRAudioDecoder into
 * pcmBuffer. renderFrame then paces each frame by timestamp and presents it, and the frame goes
 * into a pool that obtainFrame reuses. start must come before frames flow because it creates both
 * queues, and release stops the thread and frees the audio decoder and track. The static
 * openCount, lastTimestamp and stats are shared by all instances, and the loop ends once openCount
 * is zero, the queue is empty and the handler does not ask to continue.
 */
package app.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.widget.SeekBar;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import junit.framework.Assert;

import libs.CRAudioDecoder;
import libs.Decoder;

public class MediaRenderer implements FrameSink, Runnable {
    /**
     * Shared by every instance; start zeroes it and each successful software decode adds to it.
     */
    private static final DecodeStats stats = new DecodeStats();
    /**
     * Raised by each create call and lowered by release and by event -8; the run loop may end only
     * while it is zero.
     */
    private static volatile int openCount = 0;
    /**
     * Shared by all instances: run stores each dequeued frame's timestamp here, renderFrame sleeps
     * by the amount a frame's timestamp exceeds it, and zero turns that wait off.
     */
    private static volatile long lastTimestamp;
    protected short[] pcmBuffer;
    /**
     * Stays -1 until submitFrame sees the first video frame; seek bar progress is measured from
     * this timestamp.
     */
    private long firstTimestamp = -1L;
    private Context context;
    private VideoSurfaceView videoRenderer;
    private Decoder videoDecoder;
    private CRAudioDecoder audioDecoder;
    private AudioTrack audioTrack;
    private EventHandler eventHandler;
    /**
     * Package-private so SeekProgressUpdater can read the current bar, which release sets to null.
     */
    SeekBar seekBar;
    private ProgressUpdater progressUpdater;
    private volatile Thread thread;
    /**
     * Target for software-decoded pixels, resized in run when a frame does not fit.
     */
    protected final FrameBuffer bitmapBuffer = new FrameBuffer(
            this);
    /**
     * Frames waiting for run, filled by submitFrame; put blocks while it is full, which holds back
     * the reading thread.
     */
    private BlockingQueue frameQueue;
    /**
     * Timestamp of the last frame presented or failed; with lastRenderClock it lets renderFrame
     * subtract wall time already spent.
     */
    private volatile long lastPresentTime;
    /**
     * Played frames kept for obtainFrame to reuse; it has the same capacity as frameQueue.
     */
    private BlockingQueue framePool;
    private long lastRenderClock;

    /**
     * Stays 0 until submitFrame sets it from the first video frame's width times height, or to
     * 51200 for an audio frame.
     */
    private int frameBufferSize = 0;

    private MediaRenderer(Context context, EventHandler handler) {
        this.context = context;
        this.eventHandler = handler;
        this.progressUpdater = new SeekProgressUpdater(
                this);
    }

    /**
     * Builds a renderer whose frames are played as audio.
     */
    public static MediaRenderer createAudio(Context context,
                                            EventHandler eventHandler) {
        openCount += 1;

        MediaRenderer mediaRenderer = new MediaRenderer(context,
                eventHandler);

        int streamType = AudioManager.STREAM_MUSIC;
        // Fixed format of 8000 Hz mono 16-bit PCM, streamed, with the smallest buffer the platform
        // accepts.
        int sampleRate = 8000;
        int channelConf = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
        int minSize = AudioTrack.getMinBufferSize(sampleRate, channelConf,
                audioFormat);

        // If the size query fails, the renderer is returned without a track and writePcm discards
        // audio; openCount has already been raised either way.
        if ((minSize == AudioTrack.ERROR_BAD_VALUE) || (minSize == AudioTrack.ERROR)) {
            return mediaRenderer;
        }

        mediaRenderer.audioTrack = new AudioTrack(streamType, sampleRate,
                channelConf, audioFormat, minSize, AudioTrack.MODE_STREAM);

        // The track plays from creation, so samples sound as soon as writePcm writes them.
        mediaRenderer.audioTrack.play();

        return mediaRenderer;
    }

    /**
     * Builds a renderer for video with no audio track; decoded frames go to the given view.
     */
    public static MediaRenderer createVideo(Context context,
                                            VideoSurfaceView videoRenderer, EventHandler eventHandler) {
        openCount += 1;
        MediaRenderer mediaRenderer = new MediaRenderer(context,
                eventHandler);
        mediaRenderer.videoRenderer = videoRenderer;
        return mediaRenderer;
    }

    /**
     * Sleeps to keep a frame's timing, then shows a Bitmap context on the view or writes a short[]
     * context as PCM.
     */
    private void renderFrame(VideoFrame frame, boolean isFirst) {
        long waitMillis, timeSinceLastMillis;

        // Reads the shared timing under the same lock that handleEvent(100) takes to reset it.
        synchronized (this) {
            // No wait when no timestamp is stored, when the frame is not later, or for video (code
            // 1); for example, stored 1000 and frame 1040 sleep 40 ms.
            if ((lastTimestamp == 0L)
                    || (lastTimestamp == frame.timestamp)
                    || (lastTimestamp > frame.timestamp)
                    || (frame.streamType == 1)) {
                waitMillis = 0L;
            } else {
                waitMillis = frame.timestamp - lastTimestamp;
            }

            // Pacing against the last presented frame applies only when isFirst is true. run
            // passes false just for the frame that carried firstFrame, so that frame plays at
            // once. Example: timestamp 2000, last presented 1960 and 15 ms since the last render
            // give a 25 ms sleep.
            if ((lastPresentTime == 0L) ||
                    (!isFirst))
                timeSinceLastMillis = 0L;
            else {
                timeSinceLastMillis = frame.timestamp - lastPresentTime - (System.currentTimeMillis() - this.lastRenderClock);
            }
        }

        if (waitMillis > 0L)
            try {
                Thread.sleep(waitMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restoring the interrupt flag makes run's next take throw, which ends the thread.
                Thread.currentThread().interrupt();
            }
        if (timeSinceLastMillis > 0L)
            try {
                Thread.sleep(timeSinceLastMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
        // Recorded after sleeping so the next frame's pacing counts from the moment this one was
        // presented.
        this.lastRenderClock = System.currentTimeMillis();
        this.lastPresentTime = frame.timestamp;
        if ((frame.context instanceof Bitmap)) {
            Bitmap bitmap = (Bitmap) frame.context;
            this.videoRenderer.onBitmapReady(null, bitmap);
        } else if ((frame.context instanceof short[])) {
            writePcm((short[]) frame.context, frame.offset, frame.length);
        }
    }

    /**
     * Reports the code to the handler and, if it answers true, blocks on this object until a
     * notify on it or an interrupt.
     */
    private void waitWhilePaused(int arg) {
        if ((this.eventHandler != null) && (this.eventHandler.handleEvent(arg)))
            synchronized (this) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
    }

    /**
     * Moves the seek bar to this frame's time relative to firstTimestamp, unless the user is
     * holding it or the change is small.
     */
    private void updateSeekBar(VideoFrame frame) {
        SeekBar seekBar = this.seekBar;
        if (seekBar != null) {
            // Updates need more than 1% of the range; with a max of 60000, the frame must lead the
            // bar by over 600.
            int minDelta = seekBar.getMax() / 100;
            int time = (int) (frame.timestamp - this.firstTimestamp);
            int delta = time - seekBar.getProgress();
            if ((!seekBar.isPressed()) && (delta > minDelta)) {
                this.progressUpdater.progress = time;
                // progressUpdater applies the stored value; posting it to the bar runs setProgress
                // on the UI thread.
                if (Thread.currentThread() == Looper.getMainLooper().getThread())
                    this.progressUpdater.run();
                seekBar.post(this.progressUpdater);
            }
        }
    }

    /**
     * Reuses a pooled frame when one is free, otherwise allocates one.
     */
    public VideoFrame obtainFrame(PlaybackController owner) {
        VideoFrame frame = (VideoFrame) this.framePool.poll();
        if (frame == null) {
            int bufferSize;
            if (this.frameBufferSize == 0) {
                if (this.videoRenderer != null) {

                }
            }

            // New frames get 512000 bytes when a view is attached and 1024 for audio;
            // PlaybackController grows them if a read needs more.
            if (this.videoRenderer != null) {
                bufferSize = 512000;
            } else bufferSize = 1024;

            frame = new VideoFrame(owner, bufferSize);
        } else {
            // A reused frame exposes its whole array, which may already be enlarged by grow, and
            // loses the flags from its last use.
            frame.offset = 0;
            frame.length = frame.data.length;
            frame.firstFrame = false;
            frame.streamType = 0;
        }
        return frame;
    }

    /**
     * Stops the render thread and frees audio resources; the renderer can be started again
     * afterwards.
     */
    public void release() {
        if (this.thread != null) {
            Thread thread = this.thread;
            // Clearing the field first makes run's loop check see null and return.
            this.thread = null;

            // Drops unplayed frames so the thread is not held back by them, and resets timing so a
            // later start does not pace against stale values.
            this.frameQueue.clear();

            lastTimestamp = 0L;
            this.lastPresentTime = 0L;

            // Breaks a blocking take or a sleep; join then waits for run to finish.
            thread.interrupt();

            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                thread.interrupt();
            }
        }
        if (this.videoRenderer != null)
            this.videoRenderer.stop();

        if (this.audioDecoder != null) {
            this.audioDecoder.close();
            this.audioDecoder = null;
        }

        if (this.audioTrack != null) {
            this.audioTrack.release();
            this.audioTrack = null;
        }

        // The next video frame given to submitFrame becomes the new start of the seek bar.
        this.firstTimestamp = -1L;
        this.seekBar = null;

        // Guarded because event -8 may already have lowered the count.
        if (openCount > 0)
            openCount -= 1;
    }

    public void setSeekBar(SeekBar seekBar) {
        this.seekBar = seekBar;
    }

    /**
     * Queues a filled frame for the render thread, recording start data from the first video
     * frame.
     */
    public void submitFrame(VideoFrame frame) {
        try {
            // The first video frame (code 1 while firstTimestamp is -1) sets the start time,
            // starts hardware decoding if the view allows it, and sets frameBufferSize from its
            // size.
            if ((frame.streamType != 1) ||
                    (this.firstTimestamp != -1L)) {
                if (((frame.streamType == 6) || (frame.streamType == 5)) && (this.frameBufferSize == 0))
                    this.frameBufferSize = 51200;
            } else {
                this.firstTimestamp = frame.timestamp;
                if (this.videoRenderer.canUseHwDecode()) this.videoRenderer.start(frame);

                if (this.frameBufferSize == 0) {
                    this.frameBufferSize = (frame.width * frame.height);
                }
            }
            // Blocks while the queue is full.
            this.frameQueue.put(frame);
        } catch (Throwable thrown) {
            // Checked exceptions such as an interrupt during put pass through unchanged.
            throw rethrow(thrown);
        }
    }

    public void setEventHandler(EventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * Creates both queues with the given capacity and starts the render thread; it must come
     * before obtainFrame or submitFrame.
     */
    public void start(String name, int queueSize) {
        this.frameQueue = new ArrayBlockingQueue(queueSize);
        this.framePool = new ArrayBlockingQueue(queueSize);

        this.thread = new Thread(this, name == null ? getClass().getName() : name);

        // stats is static, so starting any renderer resets the counts for all of them.
        stats.decodedFrames = 0;
        stats.totalDecodeMillis = 0L;

        this.thread.start();
    }

    /**
     * Does nothing when no track was built or after release.
     */
    protected void writePcm(short[] buffer, int start, int len) {
        if (this.audioTrack != null)
            this.audioTrack.write(buffer, start, len);
    }

    /**
     * -8 lowers openCount so the loop can end once the queue drains; 100 flushes queued frames and
     * resets pacing. It always returns false, so it never asks a caller to wait.
     */
    public boolean handleEvent(int arg) {
        if (-8 == arg) {
            if (openCount > 0)
                openCount -= 1;
        } else if (100 == arg) {
            // Frames beyond the pool's room are dropped; obtainFrame makes new ones.
            for (Object frame; (frame = this.frameQueue.poll()) != null; ) {
                this.framePool.offer(frame);
            }
            // With both timestamps at zero, the next frame after a flush plays without any pacing
            // sleep.
            synchronized (this) {
                lastTimestamp = 0L;
                this.lastPresentTime = 0L;
            }
        }

        return false;
    }

    /**
     * Render loop: takes frames, decodes them by stream code, presents them and returns them to
     * the pool until an exit condition or an interrupt.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void run() {
        String name = this.thread.getName();
        int[] size = new int[1];

        // run must execute only on the thread created by start.
        Assert.assertEquals(Thread.currentThread(), this.thread);

        // header bytes skipped before handing a frame to the hardware decoder
        int offsetInHeader = 28;
        boolean isFirst = false;
        try {
            while (true) {
                // The exit check comes before take; while openCount is above zero, an empty queue
                // just blocks take until a frame or an interrupt arrives.
                if ((this.thread == null) ||
                        ((openCount == 0) &&
                                (this.frameQueue.isEmpty()) &&
                                ((this.eventHandler == null) ||
                                        (!this.eventHandler.handleEvent(-8)))))
                    return;
                VideoFrame aviFrame = (VideoFrame) this.frameQueue.take();
                // Stored before rendering so renderFrame compares against this frame.
                lastTimestamp = aviFrame.timestamp;
                // isFirst latches when a frame carries firstFrame and is cleared once that frame
                // is handled.
                if (!isFirst) {
                    isFirst = aviFrame.firstFrame;
                    if (isFirst) {
                        Log.e(name, String.format("%s first timeStamp fetched!", Thread.currentThread().getName()));
                    }
                }
                if (aviFrame.streamType == 1) {
                    if (this.videoRenderer.canUseHwDecode()) {
                        // The hardware path gets the frame without its header bytes and presents
                        // it itself, so renderFrame is skipped.
                        aviFrame.offset += offsetInHeader;
                        aviFrame.length -= offsetInHeader;
                        this.videoRenderer.decodeFrame(aviFrame, 0L, 0L);
                        isFirst = false;
                    } else {
                        // The software decoder is created on first use; if init fails, code 3000
                        // goes to the handler and the thread ends.
                        if (this.videoDecoder == null) {
                            this.videoDecoder = Decoder
                                    .createFromSettings(this.context);
                            if (this.videoDecoder.init(null) != 0) {
                                waitWhilePaused(3000);
                                return;
                            }
                        }
                        // Width and height are checked separately; growing one dimension
                        // reallocates to this frame's exact size.
                        if (!this.bitmapBuffer.fits(aviFrame.width,
                                aviFrame.height)) {
                            this.bitmapBuffer.allocate(aviFrame.width,
                                    aviFrame.height);
                        }
                        // A frame marked firstFrame must be a key frame, or the assertion fails.
                        if (aviFrame.firstFrame) {
                            Assert.assertEquals(1, aviFrame.keyFrameFlag);
                        }
                        long millis = System.currentTimeMillis();
                        int[] dimensions = new int[2];
                        // On success the decoder fills dimensions with the decoded width and
                        // height used to size the Bitmap.
                        int errorCode = this.videoDecoder.decodeFrame(aviFrame, this.bitmapBuffer.pixels,
                                dimensions);
                        if (errorCode == 0) {
                            VideoSurfaceView renderer = this.videoRenderer;
                            if (renderer != null) {
                                Bitmap bitmap = renderer.obtainBitmap(null, dimensions[0], dimensions[1]);
                                if (bitmap != null) {
                                    bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(this.bitmapBuffer.pixels));

                                    aviFrame.context = bitmap;
                                    renderFrame(aviFrame, !isFirst);
                                }

                                // Decode time is counted only when a view is attached, measured
                                // from before decoding.
                                stats.totalDecodeMillis += System.currentTimeMillis() - millis;
                                MediaRenderer.stats.decodedFrames += 1;
                                isFirst = false;
                            }
                        } else {
                            // A failed frame still moves the pacing reference forward, so the next
                            // frame does not sleep for the gap the failed frame covered.
                            this.lastRenderClock = System.currentTimeMillis();
                            this.lastPresentTime = aviFrame.timestamp;
                            Log.e(name, String.format("decode a frame error: %d", Integer.valueOf(errorCode)));
                        }
                    }
                    updateSeekBar(aviFrame);
                } else if ((aviFrame.streamType == 6) ||
                        (aviFrame.streamType == 5)) {
                    // Audio decoder and its 4096-sample output buffer are created on first use.
                    if (this.audioDecoder == null) {
                        this.audioDecoder = new CRAudioDecoder();
                        this.audioDecoder.create();
                        this.pcmBuffer = new short[4096];
                    }
                    // size is in and out: the capacity in samples goes in, and the number of
                    // samples written comes back.
                    size[0] = 4096;
                    int decodeResult = this.audioDecoder.decode(
                            aviFrame.data, aviFrame.offset,
                            aviFrame.length,
                            this.pcmBuffer, 0, size);

                    // A decode failure sends code 3001 to the handler and leaves the loop, ending
                    // the thread.
                    if (decodeResult != 0) {
                        waitWhilePaused(3001);
                        break;
                    }
                    // The frame now points at the PCM samples, so renderFrame writes size[0]
                    // samples from the start of pcmBuffer.
                    aviFrame.context = this.pcmBuffer;
                    aviFrame.offset = 0;
                    aviFrame.length = size[0];
                    renderFrame(aviFrame, !isFirst);
                    isFirst = false;
                }
                // Returns the frame for obtainFrame to reuse.
                this.framePool.put(aviFrame);
            }
        } catch (InterruptedException e) {
            // An interrupt from release, or one restored after a sleep or wait, ends the thread
            // here.
            e.printStackTrace();
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
