/*
 * Runs one device stream at a time on a RenderThread. Every data packet goes to a process-wide
 * audio player and an optional recorder, and status errors go to an optional listener. start
 * requires a stopped controller. stop detaches the listener and recorder before shutting down the
 * fetcher, so late callbacks find them null, and it always stops the shared player.
 */
package com.selravia.mcu.render;

import app.device.IaDevice;
import app.device.StreamFetcher;
import recorder.StreamRecorder;

import java.util.Objects;

import junit.framework.Assert;

public class StreamController {
	static final android.codec.AudioPlayer audio = android.codec.AudioPlayer.getInstance();
	StreamEventListener eventListener;
	StreamRecorder streamWriter;
	private StreamFetcher worker;

	public void setEventListener(StreamEventListener l) {
		eventListener = l;
	}

	public void setStreamWriter(StreamRecorder w) {
		streamWriter = w;
	}

	public boolean isRunning() {
		return worker != null;
	}

	public void stop() {
		eventListener = null;
		streamWriter = null;
		StreamFetcher fetcher = worker;
		worker = null;

		if (fetcher != null) {
			fetcher.shutdown();
		}
		audio.stopPlayback();
	}

	public void pausePlayback() {
		audio.pausePlayback();
	}

	public void resumePlayback() {
		audio.resumePlayback();
	}

	public void start(IaDevice device) {
		Assert.assertTrue(!isRunning());

		worker = new RenderThread(this, device);
		worker.setStatusHandler(new DecodeEventListener(this));
		worker.setDataHandler(new FrameOutputListener(this, Objects
				.requireNonNull(worker)));
		worker.start();
	}
}
