/*
 * Starts an OdlToggleTask for the ODL device stored in the clicked view's tag. Clicks are ignored
 * while render.odlTask is still set.
 */
package com.selravia.mcu;

import android.view.View;

import app.device.OdlDevice;

class OdlClickListener implements View.OnClickListener {
    final VARender render;

    OdlClickListener(VARender render) {
        this.render = render;
    }

    @Override
    public void onClick(View view) {
        if (render.odlTask == null) {
            OdlDevice device = (OdlDevice) view.getTag();
            render.odlTask = new OdlToggleTask(this, view);
            render.odlTask.execute(device);
        }
    }
}
