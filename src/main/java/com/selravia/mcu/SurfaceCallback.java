/*
 * Ties playback to the replayer's render surface. A changed surface restarts playback with a start
 * button click when the replayer's playing flag is set but nothing plays; a destroyed surface
 * stops playback, or only unchecks the button while the activity is finishing.
 */
package com.selravia.mcu;

import android.view.SurfaceHolder;

class SurfaceCallback implements SurfaceHolder.Callback {
    final Replayer replayer;

    SurfaceCallback(Replayer replayer) {
        this.replayer = replayer;
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (replayer.playing && !replayer.isPlaying())
            replayer.startButton.performClick();
    }
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (!replayer.isFinishing()) {
            replayer.stop();
        } else {
            replayer.startButton.uncheck();
        }
    }
}
