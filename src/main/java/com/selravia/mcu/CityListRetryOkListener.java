package com.selravia.mcu;

import android.content.DialogInterface;

class CityListRetryOkListener implements DialogInterface.OnClickListener {
    final CityLoadReceiver parent;

    CityListRetryOkListener(CityLoadReceiver cityLoadReceiver) {
        this.parent = cityLoadReceiver;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // OK on the city-list error dialog closes the login activity.
        parent.loginActivity.finish();
    }
}
