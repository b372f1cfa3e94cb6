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
	public int onStatus(final Device paramDevice, final byte paramByte, final int paramInt) {
	    // On status type 3 the fetch thread's channel speed is set to 0x80000 (524288). Every
	    // status returns 0.
	    if (paramByte == 3) {
	      VideoDecodeShell localVideoDecodeShell = this.view.decoder;
	      if (localVideoDecodeShell != null)
	      {
	        StreamFetcher localStreamFetcher = localVideoDecodeShell.fetcher;
	        if (localStreamFetcher != null)
	          localStreamFetcher.setChannelSpeed(0x80000);
	      }
	    }
		return 0;
	}

}
