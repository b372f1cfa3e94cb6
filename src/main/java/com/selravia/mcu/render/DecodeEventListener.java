package com.selravia.mcu.render;

import app.device.Device;
import app.device.StatusHandler;

class DecodeEventListener implements StatusHandler {
	final StreamController owner;

	DecodeEventListener(StreamController controller) {
		this.owner = controller;
	}

	@Override
	public int onStatus(Device r, byte state, int errno) {
		// Any nonzero errno goes to the controller's listener. State 3 without an error acts on
		// the shared audio player and yields the thread. Always returns 0.
		if (errno != 0) {
			StreamEventListener callback = this.owner.eventListener;
			if (callback != null) {
				callback.onStreamEvent(this.owner, errno);
			}
		} else if (state == 3 && errno == 0) {
			StreamController.audio.startPlayback();
			Thread.yield();
		}
		return 0;
	}
}
