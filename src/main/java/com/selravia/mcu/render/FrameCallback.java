package com.selravia.mcu.render;

import android.codec.RenderCallback;
import media.EncodedFrame;

/**
 * Forwards each ready frame to the view's onFrameAvailable.
 */
class FrameCallback implements RenderCallback {
	FrameCallback(RealtimeRenderView view) {
		this.view=view;
	}
	@Override
	public void onFrameReady(EncodedFrame paramObject) {
		this.view.onFrameAvailable(paramObject);
	}
	final RealtimeRenderView view;
}
