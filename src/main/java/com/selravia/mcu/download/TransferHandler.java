/*
 * Applies transfer state messages to the progress dialog on the handler's thread. 0 sets the
 * maximum and 1 updates the progress and its text. 2 and 3 close the dialog, show a toast and call
 * onFinished with false or true.
 */
package com.selravia.mcu.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.selravia.android.fuxin.babyonline.R;

class TransferHandler extends Handler {
	final TransferTask task;
	private final Context context;
	private final ProgressDialog dialog;
	
	TransferHandler(TransferTask transferTask, ProgressDialog pd, Context context) {
		this.task = transferTask;
		this.dialog = pd;
		this.context = context;
	}
	
	@Override
	public void handleMessage(Message msg) {
		if (Thread.currentThread().isInterrupted()) return;
		switch (msg.what) {
		case 0:
			this.dialog.setMax((int) task.getTotal());
			break;
			
		case 1:
			// Both values are cast to int for the dialog, and the text is filled with getProgress,
			// for example 25.0 for 250 of 1000 bytes.
			this.dialog.setProgress((int) task.getDone());
			this.dialog.setMessage(context.getString(task.upload ? R.string._uploaded : R.string._downloaded, 
					task.getProgress()));
			break;
			
		case 2:
			this.dialog.dismiss();
			Toast.makeText(this.context, this.task.upload ? R.string._upload_complete : R.string._download_complete, 
					Toast.LENGTH_SHORT).show();
			this.task.onFinished(false);
			break;
			
		case 3:
			this.dialog.dismiss();
			Toast.makeText(this.context, this.task.upload ? R.string._upload_unsuccessed : R.string._download_unsuccessed, 
					Toast.LENGTH_SHORT).show();
			this.task.onFinished(true);
			break;
		}
		
	}
}
