/*
 * Runs a two-way audio session with a device. startSession records the device, sets its call mode
 * and starts a ReceiveThread whose data go to a DataCallback and whose status events go to an
 * EventListener; that listener creates the outgoing OaFramePump once the link reports ready. The
 * fields are volatile because the receiver and pump threads read them. stop clears the listener,
 * receiver and pump before shutting each down, and stops the shared playback only for a Talk
 * session.
 */
package com.selravia.mcu.render;

import android.codec.AudioPlayer;
import app.device.CallMode;
import app.device.OaDevice;
import app.device.StreamFetcher;
import recorder.StreamRecorder;

import java.util.Objects;

import junit.framework.Assert;

public class CallSession {
	static final AudioPlayer audio=AudioPlayer.getInstance();
	volatile StreamFetcher receiveThread;
	volatile OaFramePump pump;
	private volatile OaDevice session;
	protected volatile Clock listener;
	volatile StreamRecorder streamWriter;
	public void startSession(OaDevice session,CallMode mode) {
		// A session must be stopped before another starts; a second start while the receiver is
		// still set fails this assertion.
		Assert.assertNull(receiveThread);
		this.session=session;
		session.callMode=mode;
		receiveThread=new ReceiveThread(this,session);
		receiveThread.setDataHandler(new DataCallback(this,Objects.requireNonNull(receiveThread),mode));
		receiveThread.setStatusHandler(new EventListener(this,session));
		receiveThread.start();
	}
	public void startCall(OaDevice session,Clock listener) {
		this.listener=listener;
		startSession(session,CallMode.Call);
	}
	/**
	 * set a recorder <em>writer</em> to handle the data
	 */
	public void setStreamWriter(final StreamRecorder writer) {
		this.streamWriter=writer;
	}
	public void setCallPaused(boolean paused) {
		OaFramePump pump=this.pump;
		if(pump!=null) {
			if(paused) {
				pump.pause();
			}else{
				pump.resume();
			}
		}
	}
	public boolean isRunning() {
		return receiveThread!=null;
	}
	public void startTalk(OaDevice session,Clock listener) {
		this.listener=listener;
		startSession(session,CallMode.Talk);
	}
	public void setTalkPaused(boolean paused) {
		if(paused) {
			audio.pausePlayback();
		}else{
			audio.resumePlayback();
		}
	}
	public boolean isCalling() {
		OaDevice session=this.session;
        return isRunning()&&session!=null&&session.callMode==CallMode.Call;
	}
	public boolean isTalking() {
		OaDevice session=this.session;
        return isRunning()&&session!=null&&session.callMode==CallMode.Talk;
	}
	public void stop() {
		// checked before the receiver is cleared, isTalking() needs it
		boolean talking=isTalking();
		listener=null;
		StreamFetcher receiver=receiveThread;
		// Cleared before shutdown so isRunning turns false at once, and the pump stops sending
		// because it reads this field for every frame.
		receiveThread=null;
		if(receiver!=null)receiver.shutdown();
		OaFramePump pump=this.pump;
		this.pump=null;
		if(pump!=null)pump.stop();
		if(talking)audio.stopPlayback();
	}
}
