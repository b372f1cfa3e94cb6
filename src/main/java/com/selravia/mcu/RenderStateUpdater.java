/*
 * Applies the status last stored on RenderStateCallback to VARender's views, running on the UI
 * thread. States 1, 3 and 4 show the rendering text with one, two or three dots as progress. State
 * 2 marks playback as started, removes the status text and shows the stream.
 */
package com.selravia.mcu;

import android.view.ViewGroup;
import android.widget.Toast;

import com.selravia.android.fuxin.babyonline.R;
import com.selravia.mcu.settings.ErrorMessages;

class RenderStateUpdater implements Runnable {

    final RenderStateCallback owner;

    RenderStateUpdater(RenderStateCallback item) {
        this.owner = item;
    }

    @Override
    public void run() {
        // A nonzero error takes precedence over state. The loading view is removed, the error text
        // is shown and playButton is toggled.
        if (owner.errorCode != 0) {
            ViewGroup vg = (ViewGroup) owner.render.videoView
                    .getParent();
            // A null parent means the video view is not attached, and nothing is removed.
            if (vg != null) {
                vg.removeView(owner.render.statusText);
            }
            Toast.makeText(
                    owner.render,
                    owner.render
                            .getString(
                                    R.string._play_iv_unseccessed_detail,
                                    ErrorMessages
                                            .getMessage(owner.render,
                                                    owner.errorCode)),
                    Toast.LENGTH_SHORT).show();
            owner.render.playButton.toggle();
        } else {
            // Any other state value, 0 included, leaves the views unchanged.
            switch (owner.state) {
                case 1:
                    owner.render.statusText
                            .setText(owner.render.getString(R.string._rending)
                                    + ".");
                    break;
                case 3:
                    owner.render.statusText
                            .setText(owner.render.getString(R.string._rending)
                                    + "..");
                    break;
                case 4:
                    owner.render.statusText
                            .setText(owner.render.getString(R.string._rending)
                                    + "...");
                    break;
                case 2:
                    owner.render.started = true;
                    ViewGroup vg = (ViewGroup) owner.render.videoView
                            .getParent();
                    if (vg != null) {
                        vg.removeView(owner.render.statusText);
                    }
                    VARender.setStreamShown(owner.render, true);

                    // posX and posY come from the channel position copied for state 2 or 4; a
                    // position of (3, 10) resumes playback, while (10, 10) does not.
                    if (owner.render.posX < owner.render.posY) {
                        owner.render.resumePlayback();
                    }
                    break;
            }
        }
    }
}
