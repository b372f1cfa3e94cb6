/*
 * Finds the channel after render.currentChannel, passing true, true and whether channelGroup is a
 * ChannelGroup, then posts the result to NextChannelSwitcher on the UI thread. VARender starts
 * this thread only while pendingSwitch is null. onDestroy nulls pendingSwitch, and the check below
 * sees that, so a finishing activity receives no switch.
 */
package com.selravia.mcu;

import app.device.ChannelGroup;

/**
 * Looks up the next channel off the UI thread and passes it to NextChannelSwitcher while a switch is
 * pending.
 */
class NextChannelThread extends Thread {

    final VARender render;

    NextChannelThread(VARender render, String thread_name) {
        super(thread_name);
        this.render = render;
    }

    @Override
    public void run() {
        app.device.VideoChannel new_ch = render.currentChannel.nextChannel(
                true, true, render.channelGroup instanceof ChannelGroup);

        // back to UI
        if (render.pendingSwitch != null) {

            // The result is posted only if pendingSwitch is still set. Clearing it afterwards
            // gives one result per request.
            render.runOnUiThread(new NextChannelSwitcher(this, new_ch));
            render.pendingSwitch = null;
        }
    }
}
