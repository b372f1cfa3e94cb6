package com.selravia.mcu.render;

import app.device.CallMode;
import app.device.PacketHandler;
import app.device.StreamFetcher;
import app.dispatch.BaseChannel;
import recorder.StreamRecorder;

import java.nio.ByteBuffer;

class DataCallback extends PacketHandler {
	final CallSession callSession;
	private final CallMode mode;
	DataCallback(CallSession callSession,StreamFetcher self,CallMode mode) {
		super(self);
		this.callSession=callSession;
		this.mode=mode;
	}
	@Override
	public int onData(BaseChannel frameInfo, ByteBuffer buffer) {
		// Incoming packets are dropped in Call mode. In Talk mode they are played and copied to
		// the stream writer if one is set.
		if(mode==CallMode.Call) {
			// nothing to do
		}
		else {
			CallSession.audio.play(buffer.array(), buffer.position(), buffer.remaining());
			StreamRecorder writer=callSession.streamWriter;
			if(writer!=null) {
				writer.pump((byte) 2,buffer.array(), buffer.position(), buffer.remaining());
			}
		}
		return 0;
	}
}
