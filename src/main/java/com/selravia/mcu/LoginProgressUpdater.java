/*
 * Runnable that LoginThread posts once the session opens; on the UI thread it switches the
 * progress dialog's text to the device-list message.
 */
package com.selravia.mcu;

import android.app.ProgressDialog;

import com.selravia.android.fuxin.babyonline.R;

class LoginProgressUpdater implements Runnable {
	final LoginThread loginThread;
	
	LoginProgressUpdater(LoginThread loginThread) {
		this.loginThread = loginThread;
	}

	
	@Override
	public void run() {
		ProgressDialog progressDialog = (ProgressDialog) loginThread.dialogRef.get();
		// The dialog is held weakly and may already be gone or closed.
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.setMessage(loginThread.activity.getString(R.string._obtain_device_list));
			}
		}
	}

}
