/*
 * Ties playback to the preview surface. When the surface is destroyed, it sets surfaceDestroyed,
 * records whether the video was playing, and toggles play to stop it. When the surface is created
 * again, a stream that was playing is toggled back on.
 */
package com.selravia.mcu;

import android.view.SurfaceHolder;

class PreviewSurfaceCallback implements SurfaceHolder.Callback {
    final VARender render;

    PreviewSurfaceCallback(VARender render) {
        this.render = render;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        render.surfaceDestroyed = false;

        if (render.wasRendering && !render.videoView.isPlaying()) {
            render.playButton.toggle();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        render.surfaceDestroyed = true;
        render.wasRendering = render.videoView.isPlaying();
        if (render.wasRendering) {
            render.playButton.toggle();
        }
    }
}
