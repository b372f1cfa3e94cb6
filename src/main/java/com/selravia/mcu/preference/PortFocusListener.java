/*
 * When the port field gains focus while empty, it fills in a four-character default port and
 * selects all of it, so typing overwrites it.
 */
package com.selravia.mcu.preference;

import android.view.View;

class PortFocusListener implements View.OnFocusChangeListener {
    final ServerPreference preference;

    PortFocusListener(ServerPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus && preference.portEdit.getText().length() == 0) {
            preference.portEdit.setText("8866");
            preference.portEdit.setSelection(0,4);
        }
    }
}
