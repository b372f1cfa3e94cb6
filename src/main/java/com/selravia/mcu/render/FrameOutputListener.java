package com.selravia.mcu.render;

import app.device.PacketHandler;
import app.device.StreamFetcher;
import app.dispatch.BaseChannel;
import recorder.StreamRecorder;

import java.nio.ByteBuffer;

class FrameOutputListener extends PacketHandler {
	final StreamController owner;

	FrameOutputListener(StreamController controller, StreamFetcher r) {
		super(r);
		owner = controller;
	}

	@Override
	public int onData(BaseChannel header, ByteBuffer content) {
		// Every packet goes to the shared player and, when a writer is set, to the writer tagged
		// 2. The buffer must be array-backed, and its position is not advanced.
		StreamController.audio.play(content.array(), content.position(),
				content.remaining());
		StreamRecorder w = this.owner.streamWriter;
		if (w != null) {
			w.pump((byte) 2, content.array(),
					content.position(), content.remaining());
		}
		return 0;
	}
}
