package com.selravia.mcu;

import android.widget.ImageView;

/**
 * Told of each toggle of a CheckableImageView. ReplayerClickHandler implements it for the replayer's
 * buttons and ControlButtonListener for the live view's.
 */
public interface ViewToggleListener {
    /**
     * invoked when a {@linkplain ImageView} is toggled
     * @param view the view being toggled
     * @param checked true for checked, false for unchecked
     *
     */
    public void onToggle(ImageView view, boolean checked);
}
