/*
 * Handles a lost connection on the Login activity. It closes and clears the connection manager if
 * one is set, shows a short centred toast, and then brings Login back to the front.
 */
package com.selravia.mcu;

import android.content.Intent;
import android.view.Gravity;
import android.widget.Toast;

import com.selravia.android.fuxin.babyonline.R;

class DisconnectRunnable implements Runnable {
    final Login login;

    DisconnectRunnable(Login loginActivity) {
        this.login = loginActivity;
    }

    @Override
    public void run() {
        if (login.connectionManager != null) {
            //关闭连接管理对象
            login.connectionManager.close();
            login.connectionManager = null;
        }

        Toast toast = Toast.makeText(login.getApplicationContext(), R.string._connection_break, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        Intent i = new Intent();
        i.setClass(login, Login.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing Login instance and drops the activities
        // above it, instead of stacking a new one.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        login.startActivity(i);
    }
}
