/*
 * Reads frames from a ReaderWriter source on a thread of its own and sends them to a video sink
 * and an optional audio sink. Streams are interleaved by always reading the enabled stream with
 * the smallest last timestamp. The order of calls is open (query stream info, reset positions),
 * then setSink, setSeekBar and setListener, then start; seek and setStreamEnabled work while
 * running, and close ends it. Both the read loop and seek and close lock the reader, so a seek
 * never lands in the middle of a read. Touching the seek bar pauses reading and flushes the sinks,
 * and letting go seeks if the bar moved and resumes the loop.
 */
package app.view;

import android.util.Log;
import android.widget.SeekBar;

import junit.framework.Assert;

import libs.ReaderWriter;

public class PlaybackController implements SeekBar.OnSeekBarChangeListener,
        Runnable {
    private static final String TAG = PlaybackController.class.getName();

    /**
     * Set to null by close to tell the loop to stop.
     */
    private volatile Thread thread;

    private ReaderWriter reader;
    private ReaderWriter.StreamInfo streamInfo;
    private SeekBar seekBar;
    /**
     * Set only by user drags, so onStopTrackingTouch seeks only when the bar actually moved.
     */
    private boolean seeking;
    private SizeListener sizeListener;
    private FrameSink videoSink, audioSink;

    private int readerHandle;

    /**
     * Weight that getStreamShare divides among the streams present.
     */
    private final int maxWeight = 9;
    /**
     * Last reported video size; the listener is called only when a frame's size differs.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;

    /**
     * Last read timestamp per stream index (0 video, 1 remote audio, 2 local audio). -1 means
     * enabled but not yet read since a reset. Integer.MAX_VALUE means absent, disabled or
     * exhausted, which keeps selectStream from choosing it.
     */
    private volatile int positions[] = new int[3];
    /**
     * state drives run: 0 reading, 2 end of stream, 3 error wait, 4 paused by a touch. fixStage 0
     * is idle, and seek sets -1. seekDirection 1 or -1 makes the next video read seek a key frame
     * forward or back, and 0 reads in order.
     */
    private volatile byte state, fixStage = 0, seekDirection = 0;

    /**
     * Timestamp of the first successful read; seek bar values are offsets from it.
     */
    private int startTime = -1;

    // Reads a little-endian 16-bit value.
    private static short readShort(byte[] data, int offset) {
        int lo = data[offset] & 255;
        // Masking keeps sign bits out; for example, bytes 0x80 then 0x02 give 0x0280, which is
        // 640.
        int hi = data[offset + 1] << 8 & 0xff00;
        return (short) (lo | hi);
    }

    /**
     * Marks frames as firstFrame after a seek. At -1 it marks the current frame and moves to -2 if
     * another stream exists (video for an audio frame, any audio for a video frame), else to 0. At
     * -2 it marks the next frame that is not video, at -3 the next video frame, and each then
     * returns to 0.
     */
    private boolean fixFirstStream(VideoFrame frame) {
        switch (fixStage) {
            case -1:
                Log.e(TAG, String.format("before fixFirstStreamFlag"));
                frame.firstFrame = true;

                if (frame.streamType != 1) {
                    if (hasStream(0)) {
                        fixStage = -2;
                    } else {
                        fixStage = 0;
                    }
                } else if (hasStream(1) || hasStream(2))
                    fixStage = -2;
                else
                    fixStage = 0;
                break;
            case -2:
                if (frame.streamType != 1) {
                    frame.firstFrame = true;
                    fixStage = 0;
                }
                break;
            case -3:
                if (frame.streamType == 1) {
                    frame.firstFrame = true;
                    fixStage = 0;
                }
                break;
        }

        return frame.firstFrame;
    }

    /**
     * Routes a frame by its stream code: 1 goes to the video sink after a size check, 5 and 6 go
     * to the audio sink, and any other code is dropped.
     */
    private void dispatchFrame(VideoFrame frame) {
        FrameSink handler = null;

        switch (frame.streamType) {
            case 1:
                handler = this.videoSink;
                // A size change must have both sides non-zero; the listener gets the new size
                // before the frame is passed on.
                if (frame.width != this.videoWidth || frame.height != this.videoHeight) {
                    Assert.assertTrue((frame.width != 0) && (frame.height != 0));

                    this.videoWidth = frame.width;
                    this.videoHeight = frame.height;

                    SizeListener listener = this.sizeListener;
                    if (listener != null)
                        listener.onSize(null, this.videoWidth,
                                this.videoHeight);
                }
                break;
            case 5:
            case 6:
                handler = this.audioSink;
                break;
        }

        if (handler != null)
            handler.submitFrame(frame);
    }

    /**
     * Maps a stream index to the code stored in frames: video 0 becomes 1, remote audio 1 becomes
     * 6, local audio 2 becomes 5; any other index fails an assertion.
     */
    private byte getStreamCode(int type) {
        byte code = 0;

        switch (type) {
            case 0:
                code = 1;
                break;
            case 1:
                code = 6;
                break;
            case 2:
                code = 5;
                break;
            default:
                Assert.assertTrue(String.format("StreamType is %d", type), false);
                break;
        }

        return code;
    }

    /**
     * Makes each stream that exists and is still enabled eligible again at -1; absent or disabled
     * streams stay at Integer.MAX_VALUE. This needs streamInfo from open.
     */
    private void resetTimestamps() {
        int type = 0;

        do {
            if ((hasStream(type)) && (this.positions[type] != Integer.MAX_VALUE))
                this.positions[type] = -1;
            else {
                this.positions[type] = Integer.MAX_VALUE;
            }
            type++;
        } while (type != 3);
    }

    /**
     * Picks the stream with the smallest position, with ties going to the lower index; without an
     * audio sink it is always video. Example: positions {1200, 1180, MAX} give 1, and all MAX
     * gives 0.
     */
    private int selectStream() {
        int streamType = 0;

        if (this.audioSink != null) {
            if (this.positions[0] <= this.positions[1]) {
                if ((this.positions[1] > this.positions[2]) && (this.positions[0] > this.positions[2]))
                    streamType = 2;
            } else {
                streamType = this.positions[1] <= this.positions[2] ? 1 : 2;
            }
        }

        return streamType;
    }

    /**
     * Returns 0 on success, or 1000 when the reader cannot be created or its stream info cannot be
     * read; in the second case the handle is closed first.
     */
    public int open(String url) {
        this.reader = new ReaderWriter();
        this.readerHandle = this.reader.reader_create(url, 0);

        int errorCode = 0;

        if (this.readerHandle != 0) {
            this.streamInfo = this.reader.new StreamInfo();

            if (this.reader.queryStreamInfo(this.readerHandle,
                    this.streamInfo) != 0) {
                this.reader.reader_close(this.readerHandle);
                this.readerHandle = 0;
            } else {
                // Positions can be reset only now, because resetTimestamps needs streamInfo to
                // know which streams exist.
                resetTimestamps();
            }
        }

        if (this.readerHandle == 0) {
            this.reader = null;
            errorCode = 1000;
        }

        return errorCode;
    }

    /**
     * The bar is enabled only once the loop is running.
     */
    public void start() {
        this.thread = new Thread(this, getClass().getName());
        this.thread.start();

        if (this.seekBar != null)
            this.seekBar.setEnabled(true);
    }

    /**
     * Index 0 sets the video sink; 1 and 2 share one audio sink. Since it reads streamInfo, it
     * must follow a successful open.
     */
    public void setSink(int streamType, FrameSink handler) {
        switch (streamType) {
            case 0:
                this.videoSink = handler;
                break;
            case 1:
            case 2:
                this.audioSink = handler;
        }

        // Any audio sink requires the source to have some audio stream, or the assertion fails.
        if (this.audioSink != null) {
            boolean hasAudio = (this.streamInfo.localAudioExist)
                    || this.streamInfo.remoteAudioExist;
            Assert
                    .assertTrue("no AudioStream found!",
                            hasAudio);
        }
    }

    /**
     * Video can never be disabled, and enabling requires the stream to exist. Disabling flushes
     * the audio sink. Because -1 is lower than any timestamp, an enabled stream is chosen on the
     * next read.
     */
    public void setStreamEnabled(int type, boolean flag) {
        if (type == 0)
            Assert.assertTrue(flag);
        if (flag) {
            Assert.assertTrue(hasStream(type));
        } else if (this.audioSink != null)
            this.audioSink.handleEvent(100);

        this.positions[type] = (flag ? -1 : Integer.MAX_VALUE);
    }

    /**
     * Throws if the loop is already running; a null bar is ignored and any earlier bar is kept.
     */
    public void setSeekBar(SeekBar seekBar) {
        if (this.thread != null && this.thread.isAlive()) {
            throw new RuntimeException("setSeekbar should be invoked before start");
        } else {
            if (seekBar == null)
                return;

            this.seekBar = seekBar;
            this.seekBar.setOnSeekBarChangeListener(this);
        }
    }

    public void setListener(SizeListener sizeListener) {
        this.sizeListener = sizeListener;
    }

    /** A stream the source lacks, or one switched off, is not enabled. */
    public boolean isStreamEnabled(int type) {
        return this.positions[type] != Integer.MAX_VALUE;
    }

    /**
     * Answers from the queried stream info, so open must have succeeded; unknown indexes give
     * false.
     */
    public boolean hasStream(int type) {
        boolean exist = false;

        switch (type) {
            case 0:
                exist = this.streamInfo.videoExist;
                break;
            case 1:
                exist = this.streamInfo.remoteAudioExist;
                break;
            case 2:
                exist = this.streamInfo.localAudioExist;
        }

        return exist;
    }

    /**
     * Does nothing and returns 0 when the target equals the video position. Otherwise it holds the
     * reader lock while it sets the key-frame direction from the target's side of the video
     * position, makes every stream readable again, and arms fixFirstStream. It returns the
     * reader's result.
     */
    public int seek(int position) {
        int result = 0;

        if (position != this.positions[0]) {
            synchronized (this.reader) {
                if (position < this.positions[0])
                    this.seekDirection = -1;
                else {
                    this.seekDirection = 1;
                }
                resetTimestamps();
                Log.e(TAG, String.format("before clear"));
                this.fixStage = -1;
                Log.e(TAG, String.format("setCurrentPos : %d", position));
                result = this.reader.setCurrentPos(this.readerHandle, position);
            }
        }

        return result;
    }

    /**
     * Stops the read thread before closing the reader, so no read is in progress when the handle
     * goes away.
     */
    public void close() {
        this.sizeListener = null;

        // Clearing the field and interrupting wakes the loop from a wait or ends its next pass;
        // join waits until it has returned.
        if (this.thread != null) {
            Thread r = this.thread;
            this.thread = null;

            r.interrupt();

            try {
                r.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                r.interrupt();
            }
        }

        this.audioSink = (this.videoSink = null);

        if (this.reader != null) {
            // Taken under the reader lock so it cannot close the handle during a seek.
            synchronized (this.reader) {
                this.reader.reader_close(this.readerHandle);
                this.reader = null;
                this.readerHandle = 0;
            }
        }

        if (this.streamInfo != null) this.streamInfo = null;

        // The bar is reset and disabled before it is dropped.
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
            this.seekBar.setEnabled(false);
            this.seekBar = null;
        }
    }

    /**
     * Integer share of maxWeight per stream present: 2 streams give 4, 3 give 3, and none gives
     * the full 9.
     */
    public int getStreamShare() {
        int streamCount = 0;

        for (int i = 0; i < 3; i++) {
            if (hasStream(i)) {
                streamCount++;
            }
        }

        return streamCount == 0 ? maxWeight : maxWeight / streamCount;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) this.seeking = true;
    }


    /**
     * Pauses reading: state 4 makes the read loop abandon its current read, and event 100 makes
     * the sinks recycle queued frames and reset their pacing.
     */
    public void onStartTrackingTouch(SeekBar seekBar) {
        this.seeking = false;
        this.state = 4;
        this.videoSink.handleEvent(100);
        if (this.audioSink != null)
            this.audioSink.handleEvent(100);
    }

    /**
     * Seeks only if the user moved the bar, then wakes the paused loop, also after a plain tap.
     */
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (this.seeking) {
            // The bar counts from the first timestamp.
            seek(seekBar.getProgress() + this.startTime);
        }
        // state is set before notify, so the paused loop either sees 0 on its check or is already
        // waiting when notify arrives.
        this.state = 0;
        synchronized (this) {
            notify();
        }
    }

    /**
     * Read loop: each pass reads and sends one frame in state 0, or handles end, error or pause.
     */
    public void run() {
        try {
            int streamType, result;
            // One-element arrays that the reader fills with timestamp, byte count and key-frame
            // flag.
            int[] timeInfo = new int[1];
            int[] sizeInfo = new int[1];
            int[] keyFrameInfo = new int[1];
            Assert.assertTrue("VideoHandler should not be null!", this.videoSink != null);
            result = 0;

            for (this.state = 0; this.thread != null && !Thread.currentThread().isInterrupted(); ) {
                switch (this.state) {
                    case 0:
                        synchronized (this.reader) {
                            VideoFrame frame;
                            // Under the reader lock, the stream choice, the read and the position
                            // update cannot interleave with seek.
                            streamType = selectStream();
                            FrameSink mediaHandler = null;

                            switch (streamType) {
                                case 0:
                                    mediaHandler = this.videoSink;
                                    break;
                                case 1:
                                case 2:
                                    mediaHandler = this.audioSink;
                                    break;
                            }

                            if (mediaHandler == null)
                                return;

                            // The sink may return a pooled frame, with its whole array exposed, or
                            // a new one.
                            frame = mediaHandler.obtainFrame(this);

                            frame.streamType = getStreamCode(streamType);

                            // -9 means the buffer was too small: grow it and read again
                            do {
                                // A pause during the loop gives up the read, and 10 tells the code
                                // after the loop to skip this frame.
                                if (this.state != 0) {
                                    result = 10;
                                    break;
                                }

                                if (result == -9) frame.grow();
                                // In goes the frame's capacity; out comes the number of bytes
                                // read.
                                sizeInfo[0] = frame.length;

                                switch (streamType) {
                                    case 0:
                                        // After a seek, the read looks for a key frame in the seek
                                        // direction. If the log's no-more-key-frames result -102
                                        // comes back, it tries the other way and flips the
                                        // direction. Ordinary reads also report the key-frame
                                        // flag.
                                        switch (this.seekDirection) {
                                            case 1:
                                                keyFrameInfo[0] = 1;
                                                result = this.reader.readNextVideoKeyFrm(
                                                        this.readerHandle, timeInfo, frame.data, 0, sizeInfo);
                                                if (result == -102) {
                                                    Log.w(TAG, "read next key frm, got NO_MORE_KEYFRM error,try 2 read prev key frm");
                                                    this.seekDirection = -1;
                                                    result = this.reader.readPrevVideoKeyFrm(
                                                            this.readerHandle, timeInfo, frame.data, 0, sizeInfo);
                                                }
                                                break;
                                            case 0:
                                                keyFrameInfo[0] = 0;
                                                result = this.reader.readNextVideo(
                                                        this.readerHandle, timeInfo, frame.data, 0, sizeInfo,
                                                        keyFrameInfo);
                                                break;
                                            case -1:
                                                keyFrameInfo[0] = 1;
                                                result = this.reader.readPrevVideoKeyFrm(this.readerHandle, timeInfo, frame.data, 0,
                                                        sizeInfo);
                                                if (result == -102) {
                                                    Log.w(TAG, "read prev key frm, got NO_MORE_KEYFRM error,try 2 read next key frm");
                                                    this.seekDirection = 1;
                                                    result = this.reader.readNextVideoKeyFrm(
                                                            this.readerHandle, timeInfo, frame.data, 0, sizeInfo);
                                                }
                                                break;
                                            default:
                                        }
                                        // Width and height are taken from bytes 12 to 15 of the
                                        // data as little-endian 16-bit values.
                                        frame.width = readShort(frame.data, 12);
                                        frame.height = readShort(frame.data, 14);
                                        break;
                                    case 1:
                                        result = this.reader.readNextRemoteAudio(this.readerHandle, timeInfo, frame.data, 0,
                                                sizeInfo, keyFrameInfo);

                                        if (result != 0)
                                            Log.w(TAG, "read IA frm, got error : " + result);
                                        break;
                                    case 2:
                                        result = this.reader.readNextLocalAudio(this.readerHandle, timeInfo, frame.data, 0,
                                                sizeInfo, keyFrameInfo);

                                        if (result != 0)
                                            Log.w(TAG, "read OA frm, got error : " + result);
                                        break;
                                }

                                if (result == -9) {
                                    Log.w(TAG, String.format("read video frm:%d , got -9 error,try expand and read again.", this.seekDirection));
                                }
                            } while ((!Thread.currentThread().isInterrupted()) && (result == -9));

                            if (result == 10)
                                continue;

                            // Cleared after any read, so later video reads go in order.
                            this.seekDirection = 0;

                            if (result == 0) {
                                fixFirstStream(frame);
                                // Sinks get the frame from offset 12 with the byte count,
                                // timestamp and key flag that the reader gave.
                                frame.length = sizeInfo[0];
                                frame.timestamp = timeInfo[0];
                                frame.keyFrameFlag = (byte) keyFrameInfo[0];
                                frame.offset = 12;

                                // The first read fixes the bar's range as file interval minus
                                // start. For example, 90000 and 1000 give a max of 89000, and
                                // onStopTrackingTouch adds startTime back.
                                if (this.startTime == -1) {
                                    this.startTime = timeInfo[0];
                                    SeekBar seekBar = this.seekBar;
                                    if (seekBar != null)
                                        seekBar.setMax(this.streamInfo.fileTimeInterval
                                                - this.startTime);
                                }

                                // Checked again because a touch may have paused the loop during
                                // the read.
                                if (this.state == 0)
                                    dispatchFrame(frame);

                                // This position update is what interleaves streams; disabled
                                // streams keep Integer.MAX_VALUE.
                                if (this.positions[streamType] != Integer.MAX_VALUE)
                                    this.positions[streamType] = timeInfo[0];
                                continue;
                            }

                            // A failed audio read retires that stream. For video, -8 leads to the
                            // end state and any other result to the error state.
                            if (streamType != 0) {
                                this.positions[streamType] = Integer.MAX_VALUE;
                                continue;
                            }

                            if (result == -8) {
                                this.state = 2;
                                continue;
                            }

                            this.state = 3;
                            continue;
                        }
                    case 2:
                        // Tells each sink the stream has ended, which lets a MediaRenderer lower
                        // openCount and finish its queue, then ends this thread.
                        if (this.audioSink != null)
                            this.audioSink.handleEvent(-8);
                        this.videoSink.handleEvent(-8);
                        return;
                    case 3:
                        if (this.videoSink != null) {
                            // The video sink sees the error code; true makes the loop wait for a
                            // notify such as onStopTrackingTouch, and false interrupts this thread
                            // to end the loop.
                            if (this.videoSink.handleEvent(result)) {
                                synchronized (this) {
                                    wait();
                                }
                            } else {
                                Thread.currentThread().interrupt();
                            }
                        } else {
                            this.state = 4;
                        }
                        Log.e(TAG, String.format("Error fetched ! result = %d", result));
                        continue;
                    case 4:
                        // State is checked again under the lock, so a resume that came before the
                        // wait is not missed.
                        synchronized (this) {
                            if (this.state == 4) {
                                wait();
                            }
                        }
                        continue;
                }

            }
        } catch (InterruptedException e) {
            // An interrupt from close, or one raised in the error state, ends the thread.
            e.printStackTrace();
        }
    }
}
