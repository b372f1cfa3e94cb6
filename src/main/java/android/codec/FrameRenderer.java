/*
 * Supplies a bitmap per decoded size, then receives it filled.
 */
package android.codec;

import android.graphics.Bitmap;

public interface FrameRenderer {
    Bitmap obtainBitmap(VideoDecodeThread videoDecodeThread, int width, int height);

    void onBitmapReady(VideoDecodeThread videoDecodeThread, Bitmap bitmap);
}
