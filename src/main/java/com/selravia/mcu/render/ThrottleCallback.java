/*
 * Backlog policy for the video decoder. With hardware decoding it only reports readiness.
 * Otherwise it pauses and resumes the pull fetcher according to the decoder's sleep time, using a
 * threshold that shrinks as the video width grows. FrameSizeListener.onReady fires when sleepTime
 * is 0 and hwDecodeDisabled is set.
 */
package com.selravia.mcu.render;

import android.codec.BacklogPolicy;
import android.codec.VideoDecodeThread;
import app.device.PullFetcher;

class ThrottleCallback implements BacklogPolicy {
	final RealtimeRenderView view;
	ThrottleCallback(RealtimeRenderView view) {
		this.view=view;
	}
	@Override
	public int evaluateBacklog(VideoDecodeThread videoThread, int sleepTime) {
		if(view.canUseHwDecode()) {
			if(sleepTime==0&&view.hwDecodeDisabled) {
				FrameSizeListener listener=(FrameSizeListener) view.callback;
				if(listener!=null) {
					listener.onReady();
				}
			}
			return 1;
		}
		VideoDecodeShell videoDecodeShell = (VideoDecodeShell) videoThread;
		PullFetcher downloadThreadRef = (PullFetcher) videoDecodeShell.fetcher;
		if(downloadThreadRef==null)return 1;
		int threshold;

		if(view.videoWidth>1000){
			threshold = 10;
		}
		else if(view.videoWidth>512){
			threshold = 20;
		}
		else{
			threshold = 50;
		}

		// pause the download while the decoder lags behind, resume once it catches up
		if(sleepTime>threshold) {
			downloadThreadRef.setPaused(true);
		}
		else if(sleepTime<threshold/3){
			downloadThreadRef.setPaused(false);

			if(sleepTime==0&&view.hwDecodeDisabled) {
				FrameSizeListener listener=(FrameSizeListener) view.callback;
				if(listener!=null) {
					listener.onReady();
				}
			}
		}
		return 1;
	}
}
