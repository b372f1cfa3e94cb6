/*
 * Cancels the held dialog on the first touch event of any kind and returns true, so that touch is
 * consumed and goes no further.
 */
package com.selravia.mcu;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;

class DismissDialogTouchListener implements View.OnTouchListener {

    final LocalStorageFiles files;

    private final Dialog dialog;

    DismissDialogTouchListener(LocalStorageFiles files, Dialog dialog) {
        this.files = files;
        this.dialog = dialog;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        dialog.cancel();
        return true;
    }
}
