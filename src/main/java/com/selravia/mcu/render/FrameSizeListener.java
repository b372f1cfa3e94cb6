package com.selravia.mcu.render;

public abstract class FrameSizeListener extends TalkStatusListener {
	final RealtimeRenderView view2;
	public FrameSizeListener(RealtimeRenderView view) {
		super(view);
		this.view2=view;
	}
	/**
	 * @param width pixel horizontal
	 * @param height pixel vertical
	 */
	public abstract void onSizeChanged(int width, int height);
	/**
	 * Called from ThrottleCallback when the backlog is zero and hardware decoding is turned off.
	 */
	public abstract void onReady();
}
