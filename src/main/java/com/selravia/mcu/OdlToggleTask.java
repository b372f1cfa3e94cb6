/*
 * Flips an ODL device's speed level off the UI thread and reports the result. The background step
 * reads the current level, records whether it was High, and sets the opposite level. The UI step
 * shows a success or failure toast built from that flag and the clicked item's text. It toggles
 * the item only on success and then clears render.odlTask, so the next click can start a new task.
 */
package com.selravia.mcu;

import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.Toast;

import com.selravia.android.fuxin.babyonline.R;

import app.device.OdlDevice;
import app.device.SpeedLevel;

class OdlToggleTask extends AsyncTask<OdlDevice, Void, Integer> {
    final OdlClickListener listener;
    private final View view;
    /**
     * True when the device was at High before the toggle. It is written in the background and read
     * afterwards on the UI thread.
     */
    boolean isHigh;

    OdlToggleTask(OdlClickListener odlToggleListener, View view) {
        this.listener = odlToggleListener;
        this.view = view;
        this.isHigh = false;
    }

    @Override
    protected Integer doInBackground(OdlDevice... devices) {
        return this.toggleDevice(devices[0]);
    }

    @Override
    protected void onPostExecute(Integer errno) {
        this.onToggleResult(errno);
    }

    protected Integer toggleDevice(OdlDevice od) {
        isHigh = od.level == SpeedLevel.High;
        return od.setLevel(isHigh ? SpeedLevel.Low : SpeedLevel.High);
    }

    protected void onToggleResult(Integer errno) {
        super.onPostExecute(errno);
        CheckedTextView v = (CheckedTextView) view;
        // Only a result of 0 shows the success toast and flips the check mark; any other value
        // leaves the item as it was.
        if (errno == 0) {
            Toast.makeText(
                    listener.render,
                    listener.render.getString(
                            isHigh ? R.string.odl_connect : R.string.odl_break,
                            v.getText()
                    ),
                    Toast.LENGTH_SHORT
            ).show();

            v.toggle();
        } else {
            Toast.makeText(
                        listener.render,
                        listener.render.getString(
                                isHigh ? R.string.odl_connect_error : R.string.odl_break_error,
                                v.getText()
                        ),
                        Toast.LENGTH_SHORT
                ).show();
        }

        // The task field is cleared on both paths, so a failed toggle does not block further
        // clicks.
        listener.render.odlTask = null;
    }
}
