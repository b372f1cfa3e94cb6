/*
 * Receives a range of 16-bit PCM samples from an array.
 */
package android.codec;

public interface PcmSink {
    void onPcmData(short[] samples, int offset, int length);
}
