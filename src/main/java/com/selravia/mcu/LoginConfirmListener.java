/*
 * Saves the credentials entered in a login dialog. The user name and the encoded password are read
 * from the dialog's two fields into the given ServerConfig, which is then stored at its index.
 */
package com.selravia.mcu;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.selravia.android.fuxin.babyonline.R;
import com.selravia.mcu.settings.DeviceUtils;
import com.selravia.mcu.settings.ServerConfig;

class LoginConfirmListener implements DialogInterface.OnClickListener {
    final Login login;
    private final View dialogView;
    private final ServerConfig account;
    private final int index;

    LoginConfirmListener(Login login, View dialogView, ServerConfig account, int index) {
        this.login = login;
        this.dialogView = dialogView;
        this.account = account;
        this.index = index;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        EditText accountEditor = (EditText) dialogView.findViewById(R.id.et_username);
        EditText passwordEditor = (EditText) dialogView.findViewById(R.id.et_password);

        // getEditableText().toString() copies the current text, so an empty field gives an empty
        // string, not null.
        account.user = accountEditor.getEditableText().toString();
        // Only the output of DeviceUtils.encodeBytes is stored; the typed password text itself is
        // not kept in the config.
        account.password = DeviceUtils.encodeBytes(passwordEditor.getEditableText().toString());
        ServerConfig.saveServer(login, index, account);
    }
}
