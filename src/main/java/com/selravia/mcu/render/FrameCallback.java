package com.selravia.mcu.render;

import app.dispatch.EncodedFrame;

/**
 * Forwards each ready frame to the view's enqueueFrame.
 */
class FrameCallback implements android.codec.FrameCallback {
	FrameCallback(RealtimeRenderView view) {
		this.view=view;
	}
	@Override
	public void onFrameReady(EncodedFrame frame) {
		this.view.enqueueFrame(frame);
	}
	final RealtimeRenderView view;
}
