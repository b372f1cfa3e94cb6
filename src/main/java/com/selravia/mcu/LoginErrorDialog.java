/*
 * Runnable that LoginThread posts to the UI thread to show a failed-login alert, built from the
 * message text for the error code.
 */
package com.selravia.mcu;

import android.app.AlertDialog;

import com.selravia.android.fuxin.babyonline.R;
import com.selravia.mcu.settings.ErrorMessages;

class LoginErrorDialog implements Runnable {
	final LoginThread loginThread;
	private final int errorCode;

	LoginErrorDialog(LoginThread loginThread, int errCode) {
		this.loginThread = loginThread;
		this.errorCode = errCode;
	}

	@Override
	public void run() {
		// The full-stop string is appended to the looked-up message, and the OK button has no
		// listener, so it only closes the dialog.
		new AlertDialog.Builder(loginThread.activity)
		.setMessage(
				String.format("%s%s", ErrorMessages.getMessage(loginThread.activity, errorCode),
						loginThread.activity.getString(R.string.full_stop)))
						.setTitle(R.string._login_unsuccessfull).setIcon(R.drawable.logo_about)
						.setPositiveButton(R.string._ok, null)
						.show();
	}

}
