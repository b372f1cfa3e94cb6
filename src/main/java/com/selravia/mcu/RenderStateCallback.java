/*
 * Records each render status and its error code in fields, then posts the shared updater to the UI
 * thread to act on them. For a video channel in state 2 or 4, it first copies the channel position
 * into render.posX and posY.
 */
package com.selravia.mcu;

import com.selravia.mcu.render.RealtimeRenderView;
import com.selravia.mcu.render.TalkStatusListener;

import app.device.Device;

class RenderStateCallback extends TalkStatusListener {

    final VARender render;

    int state, errorCode;

    /**
     * A single updater is reused, so it reads whatever state and error code are latest when it
     * runs.
     */
    Runnable updater = new RenderStateUpdater(this);

    RenderStateCallback(VARender render, RealtimeRenderView renderView) {
        super(renderView);
        this.render = render;
    }

    @Override
    public int onStatus(Device sender, byte state, int errorCode) {
        this.state = state;
        this.errorCode = errorCode;

        if (sender instanceof app.device.VideoChannel) {
            if (state == 4 || state == 2) {
                int position[] = new int[2];
                ((app.device.VideoChannel) sender).getPosition(position);
                render.posX = position[0];
                render.posY = position[1];
            }
        }
        render.runOnUiThread(updater);

        return 0;
    }

}
