/*
 * Base for a transfer run on its own thread, with a state byte that subclasses advance and push to
 * a listener. startWithDialog wires a TransferDialog, a TransferHandler and a StateMessenger
 * together, so showing the dialog starts the thread and each notifyListener reaches the handler.
 */
package com.selravia.mcu.download;

import android.app.ProgressDialog;
import android.content.Context;

import com.selravia.android.fuxin.babyonline.R;

public abstract class TransferTask extends Thread {
	protected byte state;
	private StateListener listener;
	boolean upload;
	
	public TransferTask(boolean upload) {
		this.state = 0;
		this.upload = upload;
	}

	public abstract long getDone();
	
	public abstract long getTotal();
	
	public abstract void cancelTask();
	
	public void startWithDialog(Context context) {
		ProgressDialog pd = new TransferDialog(this, context);
		TransferHandler handler = new TransferHandler(this, pd, context);
		pd.setMessage(context.getString(this.upload ? R.string._preparing_upload : R.string._preparing_download));
		this.setListener(new StateMessenger(this, handler));
		pd.show();
	}
	
	public void setListener(StateListener listener) {
		this.listener = listener;
	}
	
	public float getProgress() {
		long done = this.getDone();
		// A total of 0 yields NaN or Infinity instead of an exception, since the division is done
		// in float.
		return done * 100.0F / this.getTotal();
	}

	protected void onFinished(boolean error) {
		this.cancelTask();
	}

	public void notifyListener() {
		if (this.listener != null) {
			this.listener.onState(this.state);
		}
	}

}
