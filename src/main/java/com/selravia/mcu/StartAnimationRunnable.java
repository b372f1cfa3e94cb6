package com.selravia.mcu;

/**
 * Starts hideAnimation; AnimationVisibilityListener sets the float bar GONE when it ends.
 */
class StartAnimationRunnable implements Runnable {

    final VARender render;

    StartAnimationRunnable(VARender render) {
        this.render = render;
    }

    @Override
    public void run() {
        render.floatBar.startAnimation(render.hideAnimation);
    }
}
