/*
 * Progress dialog that ties a transfer to its own lifetime: showing it starts the task thread, and
 * stopping it, as on dismiss, calls cancelTask.
 */
package com.selravia.mcu.download;

import android.app.ProgressDialog;
import android.content.Context;

class TransferDialog extends ProgressDialog {
	final TransferTask task;
	
	TransferDialog(TransferTask task, Context context) {
		super(context);
		this.task = task;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		task.start();
	}

	@Override
	protected void onStop() {
		super.onStop();
		task.cancelTask();
	}
}
