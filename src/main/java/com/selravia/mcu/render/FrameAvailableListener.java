package com.selravia.mcu.render;

import android.codec.DecodeListener;
import app.dispatch.EncodedFrame;

/**
 * Forwards each decoded frame to the view's enqueueFrame. The index argument is ignored.
 */
class FrameAvailableListener implements DecodeListener {
	FrameAvailableListener(RealtimeRenderView view) {
		this.view = view;
	}

	@Override
	public void onFrameDecoded(int index, EncodedFrame frame) {
		this.view.enqueueFrame(frame);
	}

	final RealtimeRenderView view;

}
