/*
 * Runs on the UI thread with the channel that PrevChannelThread found and acts on owner.render. A
 * null or unchanged channel shows the reused first-camera toast and returns. Otherwise it stops
 * playback if it is running, replaces currentChannel, hides the float bar, sets the new title,
 * refreshes the device buttons and toggles play again.
 */
package com.selravia.mcu;

import android.view.View;
import android.widget.Toast;

import com.selravia.android.fuxin.babyonline.R;

/**
 * Switches playback to the channel found by PrevChannelThread.
 */
class PrevChannelSwitcher implements Runnable {

    final PrevChannelThread owner;

    private final app.device.VideoChannel channel;

    PrevChannelSwitcher(PrevChannelThread owner,
            app.device.VideoChannel channel) {
        this.owner = owner;
        this.channel = channel;
    }

    @Override
    public void run() {
        // Null or the current channel means there is no other camera. One toast is reused, so
        // repeated presses update it instead of stacking.
        if (channel == null || channel == owner.render.currentChannel) {
            if (owner.render.firstCameraToast != null) {
                owner.render.firstCameraToast
                        .setText(R.string._first_camera_already);
            } else {
                owner.render.firstCameraToast = Toast
                        .makeText(
                                owner.render,
                                R.string._first_camera_already,
                                Toast.LENGTH_SHORT);
            }
            owner.render.firstCameraToast.show();

            return;
        }

        // stop playing
        if (owner.render.videoView.isPlaying()) {
            // Playback of the old channel is toggled off before the switch; the final toggle
            // starts the new one.
            owner.render.playButton.toggle();
        }

        // update current channel
        owner.render.currentChannel = channel;

        // In full screen the toolbar lives in the float bar, so this hides the toolbar too until a
        // tap shows it again.
        owner.render.findViewById(R.id.float_bar_ref).setVisibility(
                View.GONE);

        // refresh UI
        owner.render.setTitle(owner.render.currentChannel.getName());

        // Unchecks call, talk, listen, PTZ, preset and ODL, then enables each one according to
        // what the new channel has.
        owner.render.refreshChannelViews();

        // start playing
        owner.render.playButton.toggle();
    }
}
