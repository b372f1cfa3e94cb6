/*
 * A single shared player decodes each incoming audio frame and writes it to a track as 8 kHz mono
 * 16-bit PCM. startPlayback creates the decoder and the track together, and stopPlayback frees
 * both, so they are either both set or both null. play has no effect until a start has succeeded.
 * play, startPlayback and stopPlayback hold the same lock, so a frame is never decoded while the
 * pair is being replaced. Pausing only sets a volatile flag, which play checks before each frame.
 */
package android.codec;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import libs.CRAudioDecoder;

/**
 * Plays received audio frames: one shared player decodes each frame to 8 kHz mono PCM and writes it
 * to a GatedAudioTrack.
 */
public class AudioPlayer {
    private static AudioPlayer instance;
    private GatedAudioTrack track;
    private CRAudioDecoder decoder;
    /**
     * Reusable output buffer for one decoded frame; its 4096 samples are the most decode may
     * write.
     */
    private final short[] pcm = new short[4096];
    /**
     * One-element in/out slot: it holds the pcm capacity going into decode and the number of
     * samples produced coming out.
     */
    private final int[] size = new int[1];
    private volatile boolean paused;

    private AudioPlayer() {
    }

    public static synchronized AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    /**
     * Opens the track and the decoder unless already playing. Returns 0, or AudioTrack's error
     * result when no track can be made.
     */
    public synchronized int startPlayback() {
        // Clearing the flag before the early return means calling start again on a running player
        // also resumes it from a pause.
        paused = false;
        if (track != null) {
            return 0;
        }
        int minSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minSize < 0) {
            return minSize;
        }
        decoder = new CRAudioDecoder();
        decoder.create();
        track = new GatedAudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
        track.play();
        return 0;
    }

    public synchronized void stopPlayback() {
        if (track != null) {
            track.stop();
            track.release();
            track = null;
            decoder.close();
            decoder = null;
        }
    }

    /**
     * Frames are dropped while paused.
     */
    public void pausePlayback() {
        paused = true;
    }

    public void resumePlayback() {
        paused = false;
    }

    /**
     * buf[off..off+len) holds the 12-byte time header followed by one encoded audio frame.
     */
    public synchronized void play(byte[] buf, int off, int len) {
        if (track == null || paused) {
            return;
        }
        // This is reset on every call because the previous decode replaced the capacity with a
        // sample count.
        size[0] = pcm.length;
        // The 12 header bytes are skipped, so for len 112 the decoder sees 100 bytes starting at
        // off + 12. A nonzero result drops the frame without writing anything.
        if (decoder.decode(buf, off + 12, len - 12, pcm, 0, size) == 0) {
            track.write(pcm, 0, size[0]);
        }
    }
}
