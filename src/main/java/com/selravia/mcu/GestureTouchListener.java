/*
 * Forwards each touch on the video to the video view. In full screen with no menu shown, the touch
 * also goes to a GestureDetector driven by TapGestureListener.
 */
package com.selravia.mcu;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class GestureTouchListener implements View.OnTouchListener {
    final VARender render;
    final GestureDetector gestureDetector;

    GestureTouchListener(VARender render) {
        this.render = render;
        gestureDetector = new GestureDetector(render, new TapGestureListener(this));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        render.videoView.onTouch(v, event);

        if (render.fullScreen && !render.isMenuShown()) {
            gestureDetector.onTouchEvent(event);
        }

        // Returning false leaves the event unconsumed, so other handlers still receive it.
        return false;
    }
}
