/*
 * Builds a row of numbered toggle views, one for each device in VARender's device list.
 * onPreExecute finds the bar container and prepares layout params shared by every view.
 * doInBackground calls loadLevel on each device in order, and each success publishes that device's
 * index. onProgressUpdate then adds the matching view on the UI thread. The first nonzero
 * loadLevel result stops the scan and becomes the task's result; cancellation also stops it, with
 * 0.
 */
package com.selravia.mcu;

import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.selravia.android.fuxin.babyonline.R;

import app.device.OdlDevice;
import app.device.SpeedLevel;

class OdlBarTask extends AsyncTask<OdlDevice, Integer, Integer> {

    final VARender render;

    ViewGroup container = null;

    LinearLayout.LayoutParams layoutParams = null;

    OdlBarTask(VARender render) {
        this.render = render;
    }

    /**
     * The index is published rather than the device, and the UI side looks the device up again in
     * render.devices by that index.
     */
    protected Integer scanItems(OdlDevice... adls) {
        for (int i = 0; i < render.devices.size(); ++i) {
            if (isCancelled())
                break;

            int err = render.devices.get(i).loadLevel();
            if (err != 0) {
                return err;
            }

            // add to UI
            publishProgress(i);
        }

        return 0;
    }

    protected void addItemView(Integer... values) {
        super.onProgressUpdate(values);

        int idx = values[0];
        OdlDevice dev = render.devices.get(idx);
        SpeedLevel cl = dev.level;

        CheckedTextView ctv = new CheckedTextView(render);
        ctv.setTag(dev);
        ctv.setGravity(Gravity.CENTER);
        // Labels are 1-based: the device at index 0 shows "1".
        ctv.setText(String.valueOf(idx + 1));
        ctv.setLayoutParams(layoutParams);
        ctv.setOnClickListener(new OdlClickListener(render));
        // Checked means the device's level is SpeedLevel.Low.
        ctv.setChecked(cl == SpeedLevel.Low);
        // The background switches between the connect and break drawables according to the view's
        // state, matched against VARender's two state arrays.
        StateListDrawable states = new StateListDrawable();
        states.addState(
                VARender.CONNECTED_STATE,
                render.getResources().getDrawable(
                        R.drawable.odl_connect));
        states.addState(
                VARender.BREAK_STATE,
                render.getResources().getDrawable(
                        R.drawable.odl_break));
        ctv.setBackgroundDrawable(states);
        container.addView(ctv);
    }

    @Override
    protected Integer doInBackground(app.device.OdlDevice... params) {
        return this.scanItems(params);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        container = (ViewGroup) render.findViewById(R.id.odl_bar);

        // Zero width with weight 1 makes every device view take an equal share of the bar's width.
        layoutParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1.0f;
        layoutParams.setMargins(3, 3, 3, 3);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        addItemView(values);
    }
}
