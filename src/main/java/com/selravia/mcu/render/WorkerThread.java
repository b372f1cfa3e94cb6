/*
 * Pull fetcher for a render view's media target that switches its thread to default priority
 * before running the base fetch loop.
 */
package com.selravia.mcu.render;

import android.os.Process;

import app.device.MediaTarget;
import app.device.PullFetcher;

class WorkerThread extends PullFetcher {
	final RealtimeRenderView view;
	WorkerThread(RealtimeRenderView view,MediaTarget device){
        super(device);
		this.view=view;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
        super.run();
    }
}
