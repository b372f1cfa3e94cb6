/*
 * Captures 8 kHz mono 16-bit microphone audio on a background thread, encodes it in fixed-size
 * frames and passes each encoded frame to the subclass through onEncodedFrame. start creates and
 * runs the thread. pause and resume gate capture through the active flag and the object monitor.
 * stop clears the thread field and joins, which ends the capture loop. The loop also shares static
 * levels with GatedAudioTrack, so a frame can be skipped while playback was recently loud, and
 * each recorded frame stamps a reference that playback compares against.
 */
package android.codec;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import junit.framework.Assert;

import libs.CRAudioEncoder;
import app.dispatch.EncodedFrame;

public abstract class AudioRecorderThread implements Runnable {
    private int encoderType;
    /**
     * 1 while capturing and 0 while paused; run checks it between reads and waits on this object
     * while it is 0.
     */
    private int active = 1;
    private volatile Thread thread;

    /**
     * Returns 24576 without starting a second thread when one already exists, and 0 after starting
     * one; run asserts that it runs on the thread created here.
     */
    public int start(int encoderType) {
        this.encoderType = encoderType;
        if (this.thread != null) {
            return 24576;
        }
        this.thread = new Thread(this, getClass().getName());
        this.thread.start();
        return 0;
    }

    /**
     * Clearing the field first makes the capture loop exit at its next check, and the interrupt
     * breaks a paused wait so the join can return.
     */
    public void stop() {
        Thread thread = this.thread;
        this.thread = null;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every frame carries the same encodedBytes array, so an implementation that keeps the data
     * past the call must copy it.
     */
    protected abstract void onEncodedFrame(EncodedFrame encodedFrame);


    /**
     * Takes effect after the current read; a partly filled frame is discarded because the fill
     * loop restarts at offset 0.
     */
    public void pause() {
        this.active = 0;
    }

    /**
     * The flag is set before the lock is taken, and run re-checks it under the lock, so a wakeup
     * cannot fall between run's check and its wait.
     */
    public void resume() {
        this.active = 1;
        synchronized (this) {
            notify();
        }
    }

    @Override
    public void run() {
        GatedAudioTrack.enabled = false;
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
        Assert.assertEquals("invoke start instead of Thread.start.", this.thread, Thread.currentThread());
        int minBufferSize = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        int audioSource = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.DEFAULT;
        AudioRecord audioRecord = new AudioRecord(audioSource, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
        audioRecord.startRecording();
        CRAudioEncoder encoder = new CRAudioEncoder();
        encoder.create(this.encoderType);
        byte[] encodedBytes = new byte[1024];
        // 720 samples at 8000 Hz is 90 ms of audio; encoder type 9 doubles this to 1440 samples,
        // 180 ms.
        int frameSamples = 720;
        if (this.encoderType == 9) {
            frameSamples = 1440;
        }
        short[] shorts = new short[frameSamples];
        int[] encodedLength = new int[1];
        while (this.thread != null) {
            int read;
            // A read may return fewer samples than asked for, so the frame is filled piece by
            // piece, stopping early when paused or stopped.
            for (int offset = 0; offset != frameSamples && this.active != 0 && this.thread != null; offset += read) {
                read = audioRecord.read(shorts, offset, frameSamples - offset);
                // A negative count ends the thread after the encoder and recorder are released.
                if (read < 0) {
                    encoder.close();
                    audioRecord.stop();
                    audioRecord.release();
                    return;
                }
            }
            if (this.active == 0) {
                synchronized (this) {
                    try {
                        if (this.active == 0) {
                            wait();
                        }
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                }
                continue;
            }
            short peak = 0;
            // Frames whose peak over every second sample stays below floor are dropped before
            // encoding.
            if (GatedAudioTrack.enabled) {
                peak = GatedAudioTrack.findTopValue(shorts, 0, frameSamples, GatedAudioTrack.floor, false);
                if (peak < GatedAudioTrack.floor) {
                    continue;
                }
            }
            // Skips the frame while playback wrote audio above threshold within holdMillis;
            // otherwise stamps referenceLevel, which GatedAudioTrack.write reads.
            if (GatedAudioTrack.gating) {
                Assert.assertTrue(GatedAudioTrack.enabled);
                if (System.currentTimeMillis() - GatedAudioTrack.lastLevel.timestamp < GatedAudioTrack.holdMillis && GatedAudioTrack.lastLevel.level > GatedAudioTrack.threshold) {
                    continue;
                }
                GatedAudioTrack.referenceLevel.level = peak;
                GatedAudioTrack.referenceLevel.timestamp = System.currentTimeMillis();
            }
            long timestamp = System.currentTimeMillis();
            // The slot carries the output capacity in and the encoded byte count out, so it is
            // reset before every frame.
            encodedLength[0] = 1024;
            int code = encoder.encode(shorts, 0, frameSamples, encodedBytes, 0, encodedLength);
            if (code != 0) {
                Log.e("AudioEncoderRunnable", "encoder broken ,error code = " + code);
                continue;
            }
            EncodedFrame encodedFrame = new EncodedFrame();
            encodedFrame.timestamp = timestamp;
            encodedFrame.data = encodedBytes;
            encodedFrame.offset = 0;
            encodedFrame.length = encodedLength[0];
            encodedFrame.streamType = 1;
            encodedFrame.type = 2;
            onEncodedFrame(encodedFrame);
        }
        encoder.close();
        audioRecord.stop();
        audioRecord.release();
    }
}
