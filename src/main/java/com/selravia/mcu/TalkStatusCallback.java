/*
 * Posts each call-session event to the UI thread as a TalkStatusRunnable carrying the error code
 * and session, and returns 0 to the caller.
 */
package com.selravia.mcu;

import com.selravia.mcu.render.CallSession;
import com.selravia.mcu.render.Clock;

/**
 * Talk session callback. getTime supplies videoView's latest timestamp as the clock.
 */
class TalkStatusCallback implements Clock {

    final VARender render;

    TalkStatusCallback(VARender render) {
        this.render = render;
    }

    @Override
    public int onEvent(CallSession sender, int errorCode) {
        render.runOnUiThread(new TalkStatusRunnable(this,
                errorCode, sender));
        return 0;
    }

    @Override
    public long getTime() {
        return render.videoView.getLatestTimestamp();
    }
}
