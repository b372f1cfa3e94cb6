/*
 * Forwards each stream event to the UI thread as a PlaySoundErrorRunnable carrying the sender and
 * error code, and returns 1 to the stream controller.
 */
package com.selravia.mcu;

import com.selravia.mcu.render.StreamController;
import com.selravia.mcu.render.StreamEventListener;

class PlaySoundErrorCallback implements StreamEventListener {

    final VARender render;

    PlaySoundErrorCallback(VARender render) {
        this.render = render;
    }

    @Override
    public int onStreamEvent(StreamController sender, int errorCode) {
        render.runOnUiThread(new PlaySoundErrorRunnable(this,
                sender, errorCode));
        return 1;
    }
}
