/*
 * Clickable ImageView that implements Checkable. Its checked flag is merged into the drawable
 * state as state_checked so selectors can draw it, and each real change of the flag is reported to
 * a ViewToggleListener. A click toggles the flag only when a listener is set.
 */
package com.selravia.mcu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

public class CheckableImageView extends ImageView implements Checkable {
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
    private boolean checked;
    private ViewToggleListener listener;
    /**
     * Set while the listener runs, so a setChecked call made from inside onToggle changes the
     * state without firing a nested callback.
     */
    private boolean notifying;

    public CheckableImageView(Context context) {
        super(context);
        setClickable(true);
    }

    public CheckableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClickable(true);
    }

    public void uncheck() {
        if (isChecked()) {
            toggle();
        }
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so that state_checked has room to be merged into the array.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public boolean performClick() {
        // Without a listener, a click leaves the checked state as it was.
        if (this.listener != null) {
            toggle();
        }
        return super.performClick();
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the same value again does nothing: there is no redraw and no callback.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
            if (!this.notifying) {
                this.notifying = true;
                if (this.listener != null) {
                    this.listener.onToggle(this, this.checked);
                }
                this.notifying = false;
            }
        }
    }

    public void setOnCheckedChangeListener(ViewToggleListener listener) {
        this.listener = listener;
    }

    @Override
    public void toggle() {
        setChecked(!this.checked);
    }
}
