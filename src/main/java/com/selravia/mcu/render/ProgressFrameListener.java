package com.selravia.mcu.render;

import app.device.MediaTarget;
import app.dispatch.EncodedFrame;

class ProgressFrameListener extends FrameAvailableListener {
	final RealtimeRenderView renderView;

	ProgressFrameListener(RealtimeRenderView renderView) {
		super(renderView);
		this.renderView = renderView;
	}

	@Override
	public void onFrameDecoded(int decoderErrors, EncodedFrame f) {
		super.onFrameDecoded(decoderErrors, f);
		MediaTarget m = this.renderView.media;
		if (m != null) {
			// m.firstTimestamp holds the first decoded timestamp. Later frames report (timestamp - start) /
			// 1000; for example, start 5000 and frame 12500 give 7. Only advancing timestamps are
			// reported, and callback must be a FrameSizeListener.
			long start = m.firstTimestamp;
			if (start == 0) {
				m.firstTimestamp = f.timestamp;
			} else {
				FrameSizeListener callback = (FrameSizeListener) this.renderView.callback;
				if (callback != null
						&& this.renderView.markTiming(f.timestamp)) {
					callback.onProgress(
							(int) ((f.timestamp - start) / 1000), -1);
				}
			}
		}
	}
}
