/*
 * Receives the decoder's result code and frame after each decode attempt.
 */
package android.codec;

import app.dispatch.EncodedFrame;

public interface DecodeListener {
    void onFrameDecoded(int code, EncodedFrame frame);
}
