/*
 * Plays the render's hide animation on the floating bar; TapGestureListener posts it two seconds
 * after showing the bar.
 */
package com.selravia.mcu;

class DelayedAnimationRunnable implements Runnable {
    final TapGestureListener parent;

    DelayedAnimationRunnable(TapGestureListener tapGestureListener) {
        parent = tapGestureListener;
    }

    @Override
    public void run() {
        parent.parent.render.floatBar.startAnimation(parent.parent.render.hideAnimation);
    }
}
