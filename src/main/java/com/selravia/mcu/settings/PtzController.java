/*
 * Turns touches on a view into pan, tilt and zoom commands for the current PtzDevice. One-finger
 * events go to a GestureDetector with PtzGestureListener, and lifting the finger after a handled
 * gesture schedules a stop. Two-finger events run a begin, move and end pinch sequence that sends
 * one zoom command per pinch and a stop at its end. Each command passes through sendCommand, which
 * posts to a handler on the creating thread and delays stop commands by 500 ms.
 */
package com.selravia.mcu.settings;

import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.device.CrClient;
import app.device.PtzDevice;

import junit.framework.Assert;

public abstract class PtzController {
	PtzDevice target;
	private float startDistance;
	private PtzGestureListener gestureListener = new PtzGestureListener(this);
	private GestureDetector gestureDetector;
	Handler handler = null;
	private PtzCommandRunnable commandRunnable;
	private PtzCommandRunnable stopTurnTask;
	private PtzCommandRunnable stopZoomTask;

	private boolean multiTouchActive;
	private boolean zoomStarted;

	public PtzController() {
		gestureListener.setCallback(this);
		this.gestureDetector = new GestureDetector(this.gestureListener);
		this.handler = new Handler();
		this.commandRunnable = new PtzCommandRunnable(this);

		// The two stop tasks are created once, so sendCommand can cancel a pending stop by
		// removing the same Runnable.
		this.stopTurnTask = new PtzCommandRunnable(this);
		this.stopTurnTask.setCommand("CTL_PTZ_StopTurn", 0);
		this.stopZoomTask = new PtzCommandRunnable(this);
		this.stopZoomTask.setCommand("CTL_PTZ_StopPictureZoom", 1);
	}

	public static float distance(MotionEvent e) {
		float fx = e.getX(0);
		float fy = e.getY(0);
		float sx = e.getX(1);
		float sy = e.getY(1);

		// Adds the horizontal and vertical gaps between the first two pointers instead of taking
		// the straight-line distance: points at (0,0) and (3,4) give 7.
		return 0.0f + (Math.abs(fx - sx) + Math.abs(fy - sy));
	}

	private void handleMultiTouchEnd() {
		Log.i("MyPtzController", "handleMltTchEnd : " + zoomStarted);

		if (this.zoomStarted) {
			Assert.assertTrue(this.multiTouchActive);
			
			this.multiTouchActive = false;
			this.zoomStarted = false;
			this.startDistance = 0.0f;

			sendCommand("CTL_PTZ_StopPictureZoom", 1);
		}
		// A pinch that never zoomed ends too, so the next one measures its own start.
		this.multiTouchActive = false;
	}

	public static int pointerCount(MotionEvent ev) {
		return ev.getPointerCount();
	}

	private void handleMultiTouchMove(MotionEvent ev) {
		if (this.multiTouchActive) {
			/**
			 * 判断是否开始了缩放标记。
			 */
			Log.i("MyPtzController", "handleMltTchMov : " + !this.zoomStarted);
			// Only the first move past the 7.5 threshold sends a command, so a pinch zooms in one
			// direction until it ends. For example, a start distance of 100 and a move to 110
			// sends zoom in.
			if (!this.zoomStarted) {
				float dis = distance(ev);
				Log.i("MyPtzController", "dis : " + dis);
				Log.i("MyPtzController", "disBgn : " + this.startDistance);
				float minDis = 7.5f;
				if (Math.abs(dis - this.startDistance) > minDis) {
					if (dis > this.startDistance)
						sendCommand("CTL_PTZ_ZoomInPicture", 1);
					else {
						sendCommand("CTL_PTZ_ZoomOutPicture", 1);
					}
					this.zoomStarted = true;
				}
			}
		}
	}

	private void handleMultiTouchBegin(MotionEvent ev) {
		/**
		 * 判断是否开始多点触碰。
		 */
		Log.i("MyPtzController", "handleMltTchBgn : " + !this.multiTouchActive);
		if (!this.multiTouchActive) {
			this.multiTouchActive = true;
			this.startDistance = distance(ev);
		}
	}

	public void setTarget(PtzDevice device) {
		this.target = device;
	}

	public void sendCommand(String cmd) {
		CrClient.getInstance().ptzControl(this.target, cmd);
	}

	/**
	 * Stop commands are delayed by 500 ms. Any other command of type 1 (zoom) or type 0 (turn)
	 * first cancels the pending stop of its own kind, so a new gesture within that window is not
	 * cut short.
	 */
	public void sendCommand(String cmd, int type) {
		if (cmd.equals("CTL_PTZ_StopTurn")){
			handler.postDelayed(stopTurnTask, 500L);
		} else if (cmd.equals("CTL_PTZ_StopPictureZoom")) {
			handler.postDelayed(stopZoomTask, 500L);
		} else {
			if (1 == type)
				handler.removeCallbacks(stopZoomTask);
			else {
				Assert.assertEquals(0, type);
				handler.removeCallbacks(stopTurnTask);
			}

			commandRunnable.setCommand(cmd, type);
			handler.post(commandRunnable);
		}
	}

	public abstract boolean isWithinBounds(Rect bounds);

	public boolean handleTouch(View view, MotionEvent event) {
		boolean result = true;
		// Without a target, every event is reported as consumed and nothing is sent.
		if (this.target == null) {
			return result;
		}

		int action = event.getAction();
		int count = 1;
		// At DONUT and below, every event is treated as single-touch.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
			count = pointerCount(event);
		}

		if (count > 1) {
			int a = action & MotionEvent.ACTION_MASK;
			Log.i("MyPtzController", "MultiTouch here, action : " + a);
			// Masked values 5 and 6 are ACTION_POINTER_DOWN and ACTION_POINTER_UP. Subtracting 5
			// maps them to ACTION_DOWN and ACTION_UP, so a second finger landing begins a pinch
			// and a finger lifting ends it.
			if ((a < 7) && (a > 4))
				a -= 5;
			switch (a) {
			case MotionEvent.ACTION_DOWN:
				handleMultiTouchBegin(event);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				handleMultiTouchEnd();
				break;
			case MotionEvent.ACTION_MOVE:
				handleMultiTouchMove(event);
			}

		} else {
			// A stop is sent only when the gesture listener marked the gesture as handled, chosen
			// by whether it was a turn (0) or a zoom (1), and the flag is reset for the next
			// gesture.
			if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) {
				if (this.gestureListener.isHandled()) {
					this.gestureListener.setHandled(false);
					int type = this.gestureListener.getAction();
					if (type == 0)
						sendCommand("CTL_PTZ_StopTurn", type);
					else {
						Assert.assertEquals(1, type);
						sendCommand("CTL_PTZ_StopPictureZoom", 1);
					}
				}
			}

			result = this.gestureDetector.onTouchEvent(event);
		}

		return result;
	}
}
