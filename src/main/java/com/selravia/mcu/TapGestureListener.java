/*
 * Shows the full-screen floating bar on a single tap when it is not visible, then posts a
 * DelayedAnimationRunnable that plays the hide animation two seconds later. Taps while the bar is
 * visible return false and do nothing.
 */
package com.selravia.mcu;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
    final GestureTouchListener parent;

    TapGestureListener(GestureTouchListener gestureTouchListener) {
        this.parent = gestureTouchListener;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (parent.render.floatBar.getVisibility() != View.VISIBLE) {
            parent.render.floatBar.startAnimation(parent.render.showAnimation);
            parent.render.floatBar.postDelayed(new DelayedAnimationRunnable(this), 2000);
            return super.onSingleTapUp(e);
        } else {
            return false;
        }
    }
}
