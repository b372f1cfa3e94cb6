/*
 * Playback track that discards writes shortly after the recorder captured a frame. It works
 * through static levels shared with AudioRecorderThread: the recorder stamps referenceLevel and
 * reads lastLevel, and write does the reverse.
 */
package android.codec;

import android.media.AudioTrack;
import android.util.Log;

public class GatedAudioTrack extends AudioTrack {
    public static boolean enabled = true;
    public static boolean gating = false;
    /**
     * Age in milliseconds within which a level stamped by the other side still counts.
     */
    public static volatile int holdMillis = 500;

    public static volatile short floor = 600;
    public static volatile short threshold = 1200;
    static final LevelState lastLevel = new LevelState();
    static final LevelState referenceLevel = new LevelState();

    public GatedAudioTrack(int streamType, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes, int mode) {
        super(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode);
    }

    /**
     * Returns the highest value among every second sample, or {@code min} as soon as a sample reaches it.
     */
    public static short findTopValue(short[] shortBuffer, int position, int limit, short min, @SuppressWarnings("SameParameterValue") boolean incr) {
        // Starting at 0 means an empty or all-negative range yields 0; only every second sample is
        // examined, positions 0, 2, 4 and so on.
        short top = 0;
        while (position < limit) {
            short s = shortBuffer[position];
            if (s >= min) {
                return min;
            }
            if (s <= top) {
                s = top;
            }
            position += 2;
            top = s;
        }
        return top;
    }

    @Override
    public int write(short[] audioData, int offsetInShorts, int sizeInShorts) {
        if (gating) {
            // The cap is floor plus 1000, which is 1600 with the default floor, so scanning stops
            // once playback reaches it.
            short peak = findTopValue(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) (floor + 1000), false);
            lastLevel.timestamp = System.currentTimeMillis();
            lastLevel.level = peak;
            Log.v("CRAudioTrack", "TopValue is " + peak);
            // Returns 0, dropping the data, while a recorded frame is under holdMillis old and
            // playback stays below the cap.
            if (lastLevel.timestamp - referenceLevel.timestamp < holdMillis && peak < floor + 1000) {
                return 0;
            }
        }
        return super.write(audioData, offsetInShorts, sizeInShorts);
    }
}
