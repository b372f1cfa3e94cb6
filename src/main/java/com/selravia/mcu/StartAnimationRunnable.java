package com.selravia.mcu;

/**
 * Starts hideAnimation; AnimationVisibilityListener sets the controls GONE when it ends.
 */
class StartAnimationRunnable implements Runnable {

    final VARender render;

    StartAnimationRunnable(VARender render) {
        this.render = render;
    }

    @Override
    public void run() {
        render.controls.startAnimation(render.hideAnimation);
    }
}
