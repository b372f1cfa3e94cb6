/*
 * When the EPID field gains focus while empty, it fills in a six-character default and selects all
 * of it, so typing replaces it.
 */
package com.selravia.mcu.preference;

import android.view.View;

class EpidFocusListener implements View.OnFocusChangeListener {
    final ServerPreference preference;

    EpidFocusListener(ServerPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus && preference.epidEdit.getText().length() == 0) {
            preference.epidEdit.setText("system");
            preference.epidEdit.setSelection(0,6);
        }
    }
}
