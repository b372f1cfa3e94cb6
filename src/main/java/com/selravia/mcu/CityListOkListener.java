/*
 * Closes the login activity when the positive button of the city-list failure dialog is pressed,
 * reaching it through its CityLoadReceiver.
 */
package com.selravia.mcu;

import android.content.DialogInterface;

class CityListOkListener implements DialogInterface.OnClickListener {
    final CityLoadReceiver parent;

    CityListOkListener(CityLoadReceiver cityLoadReceiver) {
        this.parent = cityLoadReceiver;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        parent.loginActivity.finish();
    }
}
