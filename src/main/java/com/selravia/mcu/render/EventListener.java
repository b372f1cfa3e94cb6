/*
 * Handles receiver status for a CallSession. A nonzero event is forwarded to the session's Clock
 * listener. Event type 3 with a zero event starts an OaFramePump, passing 5 for an ADPCM codec and
 * 9 otherwise, and in Talk mode it also starts the shared audio playback.
 */
package com.selravia.mcu.render;

import app.device.CallMode;
import app.device.Device;
import app.device.OaDevice;
import app.device.StatusHandler;

class EventListener implements StatusHandler {
	final CallSession callSession;
	private final OaDevice session;
	EventListener(CallSession callSession,OaDevice session) {
		this.callSession=callSession;
		this.session=session;
	}
	@Override
	public int onStatus(Device device, byte eventType, int event) {
		Clock listener=callSession.listener;
		if(event!=0) {
			if(listener!=null)listener.onEvent(callSession, event);
		}else if(eventType==3) {
			// The pump is created only while a listener is set, so a session already stopped by
			// stop() does not start one.
			if(callSession.listener!=null) {
				String codecName=((OaDevice)device).getCodec();
				OaFramePump pump=new OaFramePump(callSession);
				pump.start("ADPCM".equals(codecName)?5:9);
				callSession.pump=pump;
				if(session.callMode==CallMode.Talk) {
					CallSession.audio.startPlayback();
					Thread.yield();
				}
			}
		}
		return 0;
	}

}
