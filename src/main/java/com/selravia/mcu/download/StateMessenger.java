/*
 * Forwards each state byte as the what of an empty message, so TransferHandler handles it on the
 * handler's thread instead of the transfer thread.
 */
package com.selravia.mcu.download;

import android.os.Handler;

class StateMessenger implements StateListener {
	final TransferTask task;
	private final Handler handler;
	
	StateMessenger(TransferTask task, Handler h) {
		this.task = task;
		this.handler = h;
	}
	
	@Override
	public void onState(byte state) {
		this.handler.sendEmptyMessage(state);
	}
}
