/*
 * Downloads one remote snapshot on its own thread and opens it when done. run drives a small state
 * machine: 0 connects with a DownloadCallback, 1 keeps calling resume, 2 ends the loop and 3 marks
 * failure. The callback advances downloaded and sets 2 on ready or 3 on status. cancelTask and run
 * meet on this object's monitor.
 */
package com.selravia.mcu.download;

import android.content.Context;

import app.device.CrClient;
import app.device.MediaTarget;
import com.selravia.mcu.settings.DeviceUtils;

public class DownloadTask extends TransferTask {
	private Context context;
	MediaTarget fileItem;
	long downloaded;
	private volatile boolean stopRequested;
	/**
	 * True while run executes; cancelTask waits on this object until run clears the flag and
	 * notifies.
	 */
	private volatile boolean running;
	private Thread worker;

	public DownloadTask(Context context, MediaTarget fileItem) {
		super(false);
		this.downloaded = 0;
		this.context = context;
		this.fileItem = fileItem;
	}

	@Override
	public long getDone() {
		return this.downloaded;
	}

	@Override
	public long getTotal() {
		// getSize() is the byte total, and DownloadCallback caps downloaded at it.
		return this.fileItem.getSize();
	}

	@Override
	protected void onFinished(boolean fail) {
		super.onFinished(fail);
		if (!fail) {
			DeviceUtils.openSnapshot(this.context, this.fileItem);
		}
	}

	@Override
	public void cancelTask() {
		this.stopRequested = true;
		// If run never started, running is false and the wait below returns at once.
		CrClient.getInstance().cancelLastRequest();
		if (this.worker != null) {
			this.worker.interrupt();
		}
		synchronized (this) {
			while (this.running) {
				try {
					this.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void run() {
		this.worker = currentThread();
		this.running = true;
		this.stopRequested = false;
		super.run();

		while (!stopRequested) {
			switch (this.state) {
			case 0:
				this.state = 1;
				CrClient conn = CrClient.getInstance();
				int errCode = -1;
				// Extended connections query and then request the full range (0, -1). Other
				// connections use the pull-mode control request.
				if (conn.isExtended()) {
					errCode = this.fileItem.owner.query();
				} else {
					errCode = this.fileItem.owner.request("CTL_SG_CEFSDownLoadSnapshot_PullMode");
				}
				if (errCode == 0) {
					if (conn.isExtended()) {
						errCode = this.fileItem.owner.query(this.fileItem, 0, -1);
					}
					if (errCode == 0) {
						errCode = this.fileItem.owner.connect(new DownloadCallback(this));
					}
				}
				if (errCode != 0) {
					this.state = 3;
				}
				break;

			case 1:
				errCode = this.fileItem.owner.resume();
				if (errCode != 0) {
					this.state = 3;
				}
				break;

			case 2:
				break;

			case 3:
				break;
			}

			// Any state but 2 sleeps 10 ms and reports the state. State 1 therefore sends a
			// progress tick about every 10 ms, and state 3 keeps repeating until cancelTask sets
			// stopRequested.
			if (this.state != 2) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				this.notifyListener();
			} else
				break;
		}

		this.running = false;
		synchronized (this) {
			this.notify();
		}

	}

}
