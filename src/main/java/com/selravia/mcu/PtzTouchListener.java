/*
 * Turns presses on the PTZ buttons into commands for the video view. A press sends the button's
 * own code. Lifting, cancelling or moving outside sends one shared code per group of buttons. Each
 * view is matched by comparing its id with drawable resource ids, so each button's id must be set
 * to its drawable's id.
 */
package com.selravia.mcu;

import android.view.MotionEvent;
import android.view.View;

import com.selravia.android.fuxin.babyonline.R;

class PtzTouchListener implements View.OnTouchListener {
    final VARender render;

    PtzTouchListener(VARender render) {
        this.render = render;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // PTZ command code sent to the video view, -1 for none
        int cmd = -1;

        // For example, pressing ptz_left sends 2 and releasing it sends 6, the same release code
        // that the up, down and right buttons send.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            switch (v.getId()) {
                case R.drawable.ptz_aperture_close:
                    cmd = 11;
                    break;
                case R.drawable.ptz_aperture_open:
                    cmd = 10;
                    break;
                case R.drawable.ptz_left:
                    cmd = 2;
                    break;
                case R.drawable.ptz_right:
                    cmd = 3;
                    break;
                case R.drawable.ptz_up:
                    cmd = 0;
                    break;
                case R.drawable.ptz_down:
                    cmd = 1;
                    break;
                case R.drawable.ptz_pull_in:
                    cmd = 8;
                    break;
                case R.drawable.ptz_pull_out:
                    cmd = 9;
                    break;
                case R.drawable.ptz_zoom_in:
                    cmd = 4;
                    break;
                case R.drawable.ptz_zoom_out:
                    cmd = 5;
                    break;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL
                || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            switch (v.getId()) {
                case R.drawable.ptz_aperture_close:
                case R.drawable.ptz_aperture_open:
                    cmd = 13;
                    break;
                case R.drawable.ptz_left:
                case R.drawable.ptz_right:
                case R.drawable.ptz_up:
                case R.drawable.ptz_down:
                    cmd = 6;
                    break;
                case R.drawable.ptz_pull_in:
                case R.drawable.ptz_pull_out:
                    cmd = 12;
                    break;
                case R.drawable.ptz_zoom_in:
                case R.drawable.ptz_zoom_out:
                    cmd = 7;
                    break;
            }
        }

        // Ids that match no case keep cmd at -1, so nothing is sent.
        if (cmd != -1) {
            render.videoView.sendPtzCommand(cmd);
        }

        // Returning false leaves the touch unconsumed, so the button can still handle it itself.
        return false;
    }
}
