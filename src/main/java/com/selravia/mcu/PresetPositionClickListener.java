/*
 * Handles taps on preset buttons whose text is a position number. With the preset check box off,
 * the current channel's PTZ moves to that position. With it on, the position is stored through a
 * named command and a centered toast confirms it.
 */
package com.selravia.mcu;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.selravia.android.fuxin.babyonline.R;

class PresetPositionClickListener implements View.OnClickListener {

    final VARender render;

    PresetPositionClickListener(VARender render) {
        this.render = render;
    }

    @Override
    public void onClick(View v) {
        app.device.PtzDevice ptz = render.currentChannel.getPtz();

        TextView tv = (TextView) v;
        // The button text must be a plain integer; any other text makes parseInt throw.
        int position = Integer.parseInt(tv.getText().toString());

        if (!render.presetCheck.isChecked()) {
            ptz.move(position);
        } else {
            ptz.command(render.getString(R.string._position, position),
                    position);
            Toast toast = Toast.makeText(render,
                    render.getString(R.string._set_ptz_position_successed_detail, position),
                    Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    } // end onClick
}
