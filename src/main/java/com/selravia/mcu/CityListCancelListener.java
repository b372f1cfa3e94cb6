/*
 * Closes the login activity when the city-list failure dialog is cancelled, reaching it through
 * the CityLoadReceiver that built the dialog.
 */
package com.selravia.mcu;

import android.content.DialogInterface;

class CityListCancelListener implements DialogInterface.OnCancelListener {
    final CityLoadReceiver parent;

    CityListCancelListener(CityLoadReceiver cityLoadReceiver) {
        this.parent = cityLoadReceiver;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        parent.loginActivity.finish();
    }
}
