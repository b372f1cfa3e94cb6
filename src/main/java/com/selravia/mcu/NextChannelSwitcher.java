/*
 * Runs on the UI thread with the channel that NextChannelThread found and acts on the VARender
 * reached through parent.render. For a different channel, it stops the stream, replaces
 * currentChannel, hides the float bar, sets the new title, refreshes the device buttons and
 * toggles play again. Otherwise it shows the reused last-camera toast.
 */
package com.selravia.mcu;

import android.view.View;
import android.widget.Toast;

import com.selravia.android.fuxin.babyonline.R;

import app.device.VideoChannel;

/**
 * Switches the render to another video channel, or shows a toast when there is no other channel to
 * switch to.
 */
class NextChannelSwitcher implements Runnable {
    final NextChannelThread parent;
    private final VideoChannel channel;

    NextChannelSwitcher(NextChannelThread parent, VideoChannel channel) {
        this.parent = parent;
        this.channel = channel;
    }

    @Override
    public void run() {
        // A null channel and the channel already shown both fall through to the "last camera"
        // toast.
        if (channel != null
                && channel != parent.render.currentChannel) {
            // prepareStop unchecks record and disables snapshot, record and rotation before the
            // old stream goes away.
            parent.render.prepareStop();
            // This toggle and the one at the end bracket the channel swap, so rendering is stopped
            // before currentChannel changes.
            if (parent.render.videoView.isPlaying()) {
                parent.render.playButton.toggle();
            }

            parent.render.currentChannel = channel;
            // In full screen the toolbar sits inside the float bar, so hiding the bar hides the
            // toolbar as well.
            parent.render
                    .findViewById(R.id.float_bar_ref)
                    .setVisibility(View.GONE);
            parent.render.setTitle(
                    parent.render.currentChannel.getName()
            );

            // refreshChannelViews unchecks the session buttons and re-enables each one according
            // to the devices of the new currentChannel.
            parent.render.refreshChannelViews();
            parent.render.playButton.toggle();
        } else {
            // One toast is reused, so repeated taps update its text instead of queueing new
            // toasts.
            if (parent.render.lastCameraToast != null) {
                // setText on the existing toast replaces the text in place.
                parent.render.lastCameraToast.setText(R.string._last_camera_already);
            } else {
                parent.render
                        .lastCameraToast = Toast.makeText(parent.render, R.string._last_camera_already, Toast.LENGTH_SHORT);
            }

            parent.render.lastCameraToast.show();
        }
    }
}
