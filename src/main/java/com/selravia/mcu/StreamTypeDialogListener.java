package com.selravia.mcu;

import android.content.DialogInterface;

import app.device.VideoChannel;
import com.selravia.android.fuxin.babyonline.R;

/**
 * Opens the long-pressed channel with the chosen stream type. DeviceLongClickListener sets target
 * before the dialog is shown.
 */
class StreamTypeDialogListener extends BaseClickListener {
    final ResourceListFragment fragment;

    StreamTypeDialogListener(ResourceListFragment fragment,
            VideoChannel target) {
        super(fragment, target);
        this.fragment = fragment;
    }
    /**
     * This method will be invoked when a button in the dialog is clicked.
     * 
     * @param dialog
     *            The dialog that received the click.
     * @param which
     *            The button that was clicked (e.g.
     *            {@link DialogInterface#BUTTON1}) or the position of the item
     *            clicked.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

        int value = 0;
        // Positions follow the item order built in onViewCreated. The string resource id of the
        // choice is passed as resIndex, not the position; any other position passes 0.
        switch (which) {
            case 0:
                value = R.string._realtime;
                break;
            case 1:
                value = R.string._transcode;
                break;
            case 2:
                value = R.string._hd_stream;
                break;
            case 3:
                value = R.string._mobile_stream;
                break;
        }
        fragment.openStream(target, value);
    }
}
