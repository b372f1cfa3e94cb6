/*
 * Handles error codes from the stream. Only -104 triggers any action: it clears the video view's
 * record callback and then posts DoubleClickRunnable to the UI thread.
 */
package com.selravia.mcu;

import com.selravia.mcu.render.ErrorListener;

class StreamStopCallback implements ErrorListener {
    final VARender render;

    StreamStopCallback(VARender render) {
        this.render = render;
    }

    @Override
    public void onError(int errno) {
        // on error -104 the recording is restarted
        if (errno == -104) {
            render.videoView.setRecordCallback(null);
            render.runOnUiThread(new DoubleClickRunnable(this));
        }
    }
}
