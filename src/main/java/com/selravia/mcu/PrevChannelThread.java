/*
 * Finds the channel before render.currentChannel, passing true, true and whether channelGroup is a
 * ChannelGroup, then hands the result to PrevChannelSwitcher on the UI thread. VARender starts
 * this thread only while pendingSwitch is null. onDestroy clears pendingSwitch, so a lookup that
 * finishes after it posts nothing.
 */
package com.selravia.mcu;

import app.device.ChannelGroup;

/**
 * Looks up the previous channel off the UI thread and hands the result to the UI while a switch is
 * pending.
 */
class PrevChannelThread extends Thread {

    final VARender render;

    PrevChannelThread(VARender render, String thread_name) {
        super(thread_name);
        this.render = render;
    }

    @Override
    public void run() {
        app.device.VideoChannel new_ch = render.currentChannel.prevChannel(
                true, true, render.channelGroup instanceof ChannelGroup);

        // back to UI
        if (render.pendingSwitch != null) {
            // The result is posted only if pendingSwitch is still set. Clearing it afterwards
            // gives one result per request.
            render.runOnUiThread(new PrevChannelSwitcher(
                    this, new_ch));
            render.pendingSwitch = null;
        }
    }
}
