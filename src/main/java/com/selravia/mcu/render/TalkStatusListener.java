/*
 * Base status handler for a render view. When the state is 3, it sets the channel speed of the
 * view decoder's fetcher to 0x80000. It always returns 0, and FrameSizeListener adds progress and
 * ready callbacks on top of it.
 */
package com.selravia.mcu.render;

import app.device.Device;
import app.device.StatusHandler;
import app.device.StreamFetcher;

public abstract class TalkStatusListener implements StatusHandler {
	final RealtimeRenderView view;

	public TalkStatusListener(RealtimeRenderView view) {
		this.view=view;
	}
	@Override
	public int onStatus(final Device device, final byte state, final int errno) {
	    if (state == 3) {
	      VideoDecodeShell shell = this.view.decoder;
	      if (shell != null)
	      {
	        StreamFetcher fetcher = shell.fetcher;
	        if (fetcher != null)
	          fetcher.setChannelSpeed(0x80000);
	      }
	    }
		return 0;
	}

}
