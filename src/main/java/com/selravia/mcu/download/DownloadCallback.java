package com.selravia.mcu.download;

import app.device.Callback;
import app.device.Device;
import util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import junit.framework.Assert;

/**
 * Receives frames for a DownloadTask, counts progress and appends each payload to the target file.
 */
class DownloadCallback implements Callback {
	final DownloadTask task;
	
	DownloadCallback(DownloadTask task) {
		this.task = task;
	}
	
	@Override
	public int onData(Device res, ByteBuffer frame) {
		int headCode = Device.readHeaderByte(frame);
		byte[] data  = frame.array();
		int offset   = frame.position();
		int size     = frame.remaining();
		// Counts the whole frame, headers included, capped at the total. With a total of
		// 1000, two 600-byte frames give 600 then 1000.
		if (this.task.downloaded < this.task.fileItem.getSize()) {
			this.task.downloaded += size;
			if (this.task.downloaded > this.task.fileItem.getSize()) {
				/* Clamp the count to the total size. */
				this.task.downloaded = this.task.fileItem.getSize();
			}
		} else {
			this.task.downloaded = this.task.fileItem.getSize();
		}

		// Only header types 3 and 6 are accepted.
		Assert.assertTrue(headCode == 3 || headCode == 6);
		if (FileUtils.makeDirs("/sdcard/MobileMonitor/Snapshot") == 0) {
			File dir = new File("/sdcard/MobileMonitor/Snapshot");
			File target = new File(dir, this.task.fileItem.name);
			// Names that resolve outside the directory, such as "../x.jpg", are not written.
			if (isInsideDir(dir, target) && FileUtils.createFile(target)) {
				FileOutputStream fos;
				try {
					// The payload starts at position plus the header. A frame of 1044 bytes writes
					// 1024 bytes for type 3 and 1016 for type 6.
					size -= 20;
					// Append mode, so frames build up the file in arrival order.
					fos = new FileOutputStream(target, true);
					/* Skip the 20-byte frame header; type 6 frames carry 8 more bytes. */
					if (headCode == 3) {
						fos.write(data, offset + 20, size);
					} else {
						fos.write(data, offset + 20 + 8, size - 8);
					}
					this.task.notifyListener();
					fos.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return 0;
	}
	
	private static boolean isInsideDir(File dir, File target) {
		try {
			// The trailing separator stops a sibling such as "Snapshot2" from matching.
			String base = dir.getCanonicalPath() + File.separator;
			return target.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	@Override
	public boolean onReady(Device res) {
		// State 2 ends the DownloadTask loop.
		this.task.state = 2;
		this.task.notifyListener();
		return false;
	}

	@Override
	public void onStatus(Device res, int status) {
		// Any status report is treated as failure.
		this.task.state = 3;
	}
}
