/*
 * Stops a running login when its dialog is cancelled. It clears the weak reference, interrupts the
 * login thread, closes that thread's client unless its state is 0, and waits for the thread to
 * end.
 */
package com.selravia.mcu;

import android.content.DialogInterface;

import java.lang.ref.WeakReference;

class LoginCancelListener implements DialogInterface.OnCancelListener {
    final Login login;
    private final WeakReference reference;

    LoginCancelListener(Login login, WeakReference reference) {
        this.login = login;
        this.reference = reference;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        reference.clear();

        if (login.loginTask != null) {
            login.loginTask.interrupt();

            if (login.loginTask.state != 0) {
                login.loginTask.client.close();
            }

            try {
                // join blocks the calling thread until the login thread has finished.
                login.loginTask.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                //恢复中断状态
                Thread.currentThread().interrupt();
            }
        }
    }
}
