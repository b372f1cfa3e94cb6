/*
 * Finishes the Login activity when a dialog is cancelled, but only if the dialog was built without
 * a view.
 */
package com.selravia.mcu;

import android.content.DialogInterface;
import android.view.View;

class LoginDismissListener implements DialogInterface.OnCancelListener {
    final Login login;
    private final View view;

    LoginDismissListener(Login login, View view) {
        this.login = login;
        this.view = view;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (view == null) {
            login.finish();
        }
    }
}
