/*
 * Receives frames the decode thread skips or drops undecoded.
 */
package android.codec;

import app.dispatch.EncodedFrame;

public interface FrameCallback {
    void onFrameReady(EncodedFrame frame);
}
