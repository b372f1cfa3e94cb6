/*
 * Runs a login off the UI thread. run fills ConnectArgs from the stored account, opens the
 * session, then loads resources through the Login activity. UI work goes back through
 * runOnUiThread with LoginProgressUpdater and LoginErrorDialog, which read this thread's activity
 * and its weakly held progress dialog. state moves from 0 to 1 once the session opens.
 */
package com.selravia.mcu;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import app.dispatch.ConnectArgs;
import app.device.CrClient;
import com.selravia.mcu.settings.DeviceUtils;
import com.selravia.mcu.settings.ServerConfig;

/**
 * Background login: opens a session with the stored account, waits for loadResources, then
 * starts MainActivity only if both return 0.
 */
public class LoginThread extends Thread {
	private ServerConfig account;
	/**
	 * Weak reference to the progress dialog; get() can return null once the dialog is collected,
	 * so each use checks it first.
	 */
	Reference dialogRef;
	CrClient client;
	final Login activity;
	
	public volatile byte state;
	private String appVersion;
	private String deviceInfo;

	public LoginThread(Login activity, CrClient conn, ServerConfig account, WeakReference progressDialog) {
		super("LOGIN_THREAD");
		this.activity = activity;
		this.account  = account;
		this.dialogRef = progressDialog;
		this.state = 0;
		this.client = conn;
		// appVersion stays null when the package lookup fails, and the session is still started
		// with that null value.
		String appVersion = null;
		try {
			appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		this.appVersion = appVersion;
		this.deviceInfo = Build.MODEL + " " + Build.VERSION.RELEASE;
		conn.setRetryPolicy(activity);
	}

	@Override
	public void run() {
		ConnectArgs args = new ConnectArgs();
		args.address = account.address;
		args.port = account.port;
		args.user = account.user;
		args.password = DeviceUtils.decodeHex(account.password);
		args.epid = account.epid;
		args.deviceId = activity.getPhoneDeviceId();
		args.fixedAddr = account.fixAddress;
		try {
			int errCode = this.client.startSession(args, "aMCU", deviceInfo, appVersion);
			if (errCode == 0) {
				this.state = 1;
				/*
				 * update progress dialog.
				 */
				this.activity.runOnUiThread(new LoginProgressUpdater(this));
				errCode = this.activity.loadResources();
				if (this.dialogRef.get() != null) {
					((ProgressDialog) dialogRef.get()).dismiss();
				}
				// The isInterrupted check lets a cancelled login skip opening MainActivity even
				// when loading succeeded; request code 100 identifies the result that comes back.
				if (errCode == 0 && !isInterrupted()) {
					this.activity.connectionManager = this.client;
					/* Login succeeded, open the main screen. */
					Intent returnIntent = new Intent();
					returnIntent.setClass(this.activity, MainActivity.class);
					returnIntent.putExtra("resources type", this.activity.selectedPosition);
					returnIntent.putExtra("type layer", 1);
					this.activity.startActivityForResult(returnIntent, 100);
				}
			} else if (!isInterrupted()) {
				// A cancelled login may also end here with an error code; it shows no error dialog.
				if (this.dialogRef.get() != null) {
					((ProgressDialog) dialogRef.get()).dismiss();
				}
				this.activity.runOnUiThread(new LoginErrorDialog(this, errCode));
			}
		} catch (InterruptedException e) {
			// An InterruptedException thrown inside the try ends the thread with no dialog and no
			// navigation.
			e.printStackTrace();
		}
	}
}
