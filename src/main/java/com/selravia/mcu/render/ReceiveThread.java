/*
 * Runs the device stream fetcher for a CallSession, first lowering its thread to background
 * priority and then running the base fetch loop.
 */
package com.selravia.mcu.render;

import android.os.Process;

import app.device.Device;
import app.device.StreamFetcher;

class ReceiveThread extends StreamFetcher {
	final CallSession callSession;
	ReceiveThread(CallSession callSession,Device device) {
		super(device);
		this.callSession=callSession;
	}
	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		super.run();
	}
}
