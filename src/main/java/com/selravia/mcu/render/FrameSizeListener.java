package com.selravia.mcu.render;

public abstract class FrameSizeListener extends TalkStatusListener {
	public FrameSizeListener(RealtimeRenderView view) {
		super(view);
	}
	/**
	 * @param currentPos seconds played since the first decoded frame
	 * @param totalPos always -1, since no total is reported
	 */
	public abstract void onProgress(int currentPos, int totalPos);
	/**
	 * Called from ThrottleCallback when the backlog is zero and hardware decoding is turned off.
	 */
	public abstract void onReady();
}
