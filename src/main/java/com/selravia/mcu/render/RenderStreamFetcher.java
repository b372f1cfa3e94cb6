/*
 * Runs a device's StreamFetcher on behalf of a RealtimeRenderView, resetting the fetching thread
 * to default priority before fetching.
 */
package com.selravia.mcu.render;

import android.os.Process;

import app.device.Device;
import app.device.StreamFetcher;

class RenderStreamFetcher extends StreamFetcher {
	final RealtimeRenderView view;

	RenderStreamFetcher(RealtimeRenderView view,Device device) {
		super(device);
		this.view=view;
	}

	@Override
	public void run() {
		// Set from inside run so it applies to the fetching thread, not the thread that created
		// it.
		Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
		// The fetching itself happens in super.run, only after the priority is set.
		super.run();
	}
}
