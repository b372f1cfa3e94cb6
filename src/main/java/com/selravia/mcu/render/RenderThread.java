/*
 * A StreamFetcher owned by a StreamController; its run lowers the running thread's priority and
 * then runs the inherited fetch loop.
 */
package com.selravia.mcu.render;

import app.device.Device;
import app.device.StreamFetcher;

class RenderThread extends StreamFetcher {
	final StreamController owner;

	RenderThread(StreamController controller, Device device) {
		super(device);
		this.owner = controller;
	}

	@Override
	public void run() {
		// Background priority, which is below the UI thread.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		super.run();
	}
}
