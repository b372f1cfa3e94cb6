/*
 * Keeps the float bar's visibility in step with VARender's two animations: it becomes visible as
 * showAnimation starts and goes GONE once hideAnimation ends.
 */
package com.selravia.mcu;

import android.view.View;
import android.view.animation.Animation;

// shows and hides the controls along with their animations
class AnimationVisibilityListener implements Animation.AnimationListener {

    final VARender render;

    AnimationVisibilityListener(VARender render) {
        this.render = render;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The check compares references, so any other animation reported to this listener leaves
        // the bar alone.
        if (animation == render.hideAnimation) {
            render.floatBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (animation == render.showAnimation) {
            render.floatBar.setVisibility(View.VISIBLE);
        }
    }

}
