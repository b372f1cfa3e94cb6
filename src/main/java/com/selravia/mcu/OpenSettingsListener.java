/*
 * Opens the device's main system settings screen, started from the Login activity, when the dialog
 * button is pressed.
 */
package com.selravia.mcu;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

class OpenSettingsListener implements DialogInterface.OnClickListener {
    final Login login;

    OpenSettingsListener(Login login) {
        this.login = login;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        login.startActivity(new Intent(Settings.ACTION_SETTINGS));
    }
}
