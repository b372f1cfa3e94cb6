package com.selravia.mcu;

import android.widget.ImageView;

/**
 * Implemented by ReplayerClickHandler to react to the replayer's toggle buttons.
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
