/*
 * Receives playback events for the replayer and hands all UI work to runOnUiThread. A nonzero
 * status posts a ReplayErrorTask with that code, readiness clears the render view's callback and
 * posts a ReplayEndTask, and progress is logged and then forwarded to the replayer.
 */
package com.selravia.mcu;

import android.util.Log;

import app.device.Device;
import com.selravia.mcu.render.FrameSizeListener;
import com.selravia.mcu.render.RealtimeRenderView;

class ReplayPlaybackListener extends FrameSizeListener {
    final Replayer replayer;

    ReplayPlaybackListener(Replayer replayer, RealtimeRenderView renderView) {
        super(renderView);
        this.replayer = replayer;
    }

    @Override
    public int onStatus(Device key, byte type, int status) {
        if (status != 0) {
            replayer.runOnUiThread(new ReplayErrorTask(this, status));
        }
        return 0;
    }

    @Override
    public void onReady() {
        replayer.renderView.setCallback(null);
        replayer.runOnUiThread(new ReplayEndTask(this));
    }

    @Override
    public void onProgress(int currentPos, int totalPos) {
        Log.e("Replayer", String.format(
                "onProcessFetched:currentPos=%d,totalPos=%d", currentPos,
                totalPos));
        replayer.onPlaybackProgress(currentPos, totalPos);
    }
}
