/*
 * Posted to the view's thread to apply a frame's width and height through the view's setVideoSize.
 */
package com.selravia.mcu.render;

class SizeChangeTask implements Runnable {

	final VideoDecodeShell shell;
	private final short width;
	private final short height;
	SizeChangeTask(VideoDecodeShell target, short width, short height) {
		this.shell=target;
		this.width=width;
		this.height=height;
	}
	@Override
	public void run() {
		shell.view.setVideoSize(this.width, this.height);
	}
}
