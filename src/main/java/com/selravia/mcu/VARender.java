/*
 * Activity that resolves the channel and its group from Domain by path, wires the toolbar, PTZ
 * keys, preset cells and hold-to-talk button, and then toggles play on. Channel switches run
 * through a Prev or NextChannelThread kept in pendingSwitch; its switcher posts back to the UI
 * thread, replaces currentChannel and calls refreshChannelViews, which enables buttons according
 * to the devices the channel has. Full screen and normal layouts go through applyLayout, which
 * moves the toolbar between the float bar and its place above the replay toolbar. onDestroy stops
 * the stream, ends call, talk and listen, and clears pendingSwitch.
 */
package com.selravia.mcu;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Checkable;
import android.widget.TextView;
import android.widget.Toast;

import com.selravia.android.fuxin.babyonline.R;
import com.selravia.mcu.render.CallSession;
import com.selravia.mcu.render.Clock;
import com.selravia.mcu.render.RealtimeRenderView;
import com.selravia.mcu.render.RenderViewListener;
import com.selravia.mcu.render.StreamController;
import com.selravia.mcu.render.StreamEventListener;
import com.selravia.mcu.render.TalkStatusListener;
import com.selravia.mcu.settings.DeviceUtils;
import com.selravia.share.ShareHelper;
import app.device.Domain;
import app.device.OaDevice;
import app.device.OdlDevice;
import app.device.Target;
import app.device.VideoChannel;
import recorder.RecordInfo;
import recorder.RecordType;
import recorder.StreamRecorder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Live view of one video channel. The extras "IV" (channel key), "parent_id" (key of the node it
 * was opened from) and "stream_type" (0 or a stream type string id) come from MainActivity.
 * The toggle buttons go to ControlButtonListener; a fling on the picture or bt_prev/bt_next
 * switches to the previous/next channel.
 */
public class VARender extends Activity implements RenderViewListener, View.OnClickListener {

	/** Background states of the ODL cells: checked (Low) shows odl_connect, otherwise odl_break. */
	static final int[] CONNECTED_STATE = new int[] {android.R.attr.state_checked};
	/**
	 * The empty set is the unchecked look.
	 */
	static final int[] BREAK_STATE = {};

	/**
	 * Replaced only by the switchers on the UI thread; the switch threads read it to find the
	 * neighbouring channel.
	 */
	VideoChannel currentChannel;
	Target channelGroup;
	/**
	 * Non-null while a lookup thread runs, which makes new prev or next requests ignored. That
	 * thread clears it after posting its result, and onDestroy clears it as well.
	 */
	Thread pendingSwitch;
	Toast lastCameraToast, firstCameraToast;

	RealtimeRenderView videoView;
	TextView statusText;
	CheckableImageView playButton, snapshotButton, recordButton, ptzButton, presetButton, odlButton,
			callButton, listenButton, talkButton;
	View ptzBar, floatBar;
	Checkable presetCheck;
	Animation showAnimation, hideAnimation;

	boolean surfaceDestroyed, wasRendering, needsRestore, fullScreen, started;
	/**
	 * Taken from the stream_type extra, and 0 when the extra is absent.
	 */
	int streamMode;
	int posX, posY;

	CallSession callSession = new CallSession();
	StreamController streamController = new StreamController();
	/**
	 * Replaced with a new getInstance() result each time a recording starts.
	 */
	StreamRecorder localRecorder = StreamRecorder.getInstance();
	OaDevice talkTarget;
	Clock talkListener = new TalkStatusCallback(this);
	StreamEventListener listenEventListener = new PlaySoundErrorCallback(this);
	TalkStatusListener statusListener;

	List<OdlDevice> devices;
	OdlToggleTask odlTask;

	/** Headset plug state from StateChangeReceiver: 1 plugged, 0 not. */
	private int headsetState;
	private StateChangeReceiver stateReceiver;

	/** Before a stop: ends the local recording and disables what needs a playing stream. */
	void prepareStop() {
		recordButton.uncheck();
		setStreamShown(this, false);
	}

	/** The stream is shown (true) or stopped (false): snapshot, record and rotation follow it. */
	static void setStreamShown(VARender render, boolean shown) {
		render.snapshotButton.setEnabled(shown);
		render.recordButton.setEnabled(shown);
		render.setOrientationListener(shown);
	}

	/**
	 * While playing, the orientation follows the pref list_rotate_type (0 sensor, 1 portrait,
	 * 2 landscape); otherwise the screen stays in portrait.
	 */
	void setOrientationListener(boolean enable) {
		// Any other type, such as "1", keeps this portrait default even while the stream plays.
		int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		if (enable) {
			// The preference is read again on every call, so a changed setting takes effect at the
			// next start or stop.
			String type = PreferenceManager.getDefaultSharedPreferences(this).getString("list_rotate_type", "0");
			if ("0".equals(type)) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
			} else if ("2".equals(type)) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
		}
		setRequestedOrientation(orientation);
	}

	/** Pref list_ptz_ctrl_type "1": PTZ by touching the picture instead of the PTZ bar. */
	boolean isTouchPtz() {
		// The preference is read again on each call; any other value, including a missing
		// preference, means the PTZ bar is used.
		return "1".equals(PreferenceManager.getDefaultSharedPreferences(this).getString("list_ptz_ctrl_type", "0"));
	}

	/** Without a headset the speaker would feed the microphone, so talking is half duplex. */
	boolean isHoldToTalk() {
		// headsetState stays 0 until the headset broadcast arrives, so hold-to-talk is assumed at
		// first.
		return headsetState == 0;
	}

	void onStateChanged(int state) {
		headsetState = state;
	}

	/** 0 hides the bars, 1 shows the presets, 2 the PTZ keys, 3 the ODL outputs (loaded anew). */
	void showControlBar(int which) {
		// Every bar's visibility is set on every call, so at most the chosen one is visible. For
		// example, 3 hides the PTZ and preset bars and shows the ODL bar, and 0 hides all three.
		ptzBar.setVisibility(which == 2 ? View.VISIBLE : View.GONE);
		findViewById(R.id.ptz_preset_pos_bar).setVisibility(which == 1 ? View.VISIBLE : View.GONE);
		ViewGroup odlBar = (ViewGroup) findViewById(R.id.odl_bar);
		odlBar.setVisibility(which == 3 ? View.VISIBLE : View.GONE);
		if (which == 3) {
			// Cells from an earlier opening are removed before OdlBarTask runs, so they do not
			// remain alongside the new ones.
			odlBar.removeAllViews();
			new OdlBarTask(this).execute();
		}
	}

	boolean isMenuShown() {
		// True when any of the three bars is visible, that is, when showControlBar was last called
		// with 1, 2 or 3.
		return ptzBar.getVisibility() == View.VISIBLE
				|| findViewById(R.id.ptz_preset_pos_bar).getVisibility() == View.VISIBLE
				|| findViewById(R.id.odl_bar).getVisibility() == View.VISIBLE;
	}

	/** Hold-to-talk pressed (true): the speaker pauses; released: it resumes. */
	static void setTalkMode(VARender render, boolean talking) {
		if (talking) {
			render.streamController.pausePlayback();
		} else {
			render.streamController.resumePlayback();
		}
	}

	/** 1: hold-to-talk pressed, the microphone is sent; 2: released, it is paused. */
	void setTalkState(int state) {
		// Any other state leaves the call as it is.
		if (state == 1) {
			callSession.setCallPaused(false);
		} else if (state == 2) {
			callSession.setCallPaused(true);
		}
	}

	/** Plays the audio carried in the video stream. */
	void resumePlayback() {
		videoView.startAudioPlayback();
		videoView.setAudioEnable(true);
	}

	/** Records video and the running listen/call audio to /sdcard/MobileMonitor/Storage. */
	void openLocalFiles(StreamController controller, CallSession session) {
		// Both directories must be ready. The second is tried only when the first returns 0, and
		// any nonzero code leads to the SD card toast.
		int retcode;
		// One timestamp names both files, so a recording's .xml and .avi files match by name.
		String timestamp = new SimpleDateFormat("yy-MM-dd HH.mm.ss", Locale.CHINA).format(new Date());
		if ((retcode = DeviceUtils.ensureDir("/sdcard/MobileMonitor/Storage")) == 0) {
			retcode = DeviceUtils.ensureDir("/sdcard/MobileMonitor/StorageConfig");
		}
		if (retcode == 0) {
			String name = currentChannel.getName();
			RecordInfo info = new RecordInfo();
			// For a channel named Cam1, both files are named Cam1-<timestamp>: the .xml goes under
			// StorageConfig and the .avi under Storage.
			info.filePath = "/sdcard/MobileMonitor/StorageConfig/" + name + "-" + timestamp + ".xml";
			info.recordPath = "/sdcard/MobileMonitor/Storage/" + name + "-" + timestamp + ".avi";
			info.reasons.add("MCU录像");
			info.puid = currentChannel.getOwnerName();
			info.type = RecordType.MCU_RECORD;
			info.startTime = System.currentTimeMillis();
			info.resIdx = currentChannel.getNumber();
			info.resType = "IV";
			localRecorder = StreamRecorder.getInstance();
			// A nonzero result from start counts as failure, and no writer is attached.
			retcode = localRecorder.start(info, 900000);
			if (retcode != 0) {
				Toast.makeText(this, R.string._record_unsuccessed, Toast.LENGTH_SHORT).show();
			} else {
				// The video, and the listen and call audio when present, all write into the same
				// recorder.
				videoView.setStreamWriter(localRecorder);
				// set after the writer, which clears it
				videoView.setRecordCallback(new StreamStopCallback(this));
				if (controller != null) {
					controller.setStreamWriter(localRecorder);
				}
				if (session != null) {
					session.setStreamWriter(localRecorder);
				}
			}
		} else {
			Toast.makeText(this, R.string._check_sd_card, Toast.LENGTH_SHORT).show();
		}
		// Any failure, whether from a directory or from the recorder, unchecks record so the
		// button matches the real state.
		if (retcode != 0) {
			recordButton.setChecked(false);
		}
	}

	/** A saved snapshot is offered for sharing. */
	void acceptPhoto(String path) {
		ShareHelper share = new ShareHelper(this);
		// decodeFile returns null when the file cannot be decoded, and that null is passed on as
		// it is.
		share.setShareImage(BitmapFactory.decodeFile(path));
		share.setShareText(currentChannel.getName());
		share.openShare();
	}

	/** Sets the buttons for the devices of currentChannel; sessions of the previous one end. */
	void refreshChannelViews() {
		callButton.uncheck();
		talkButton.uncheck();
		listenButton.uncheck();
		ptzButton.uncheck();
		presetButton.uncheck();
		odlButton.uncheck();
		// A null from findSameDevice disables the buttons that need that device: call and talk
		// need "OA", and listen needs "IA".
		talkTarget = (OaDevice) currentChannel.findSameDevice("OA");
		// These are the "ODL" children of the channel's parent; the ODL button needs at least one.
		devices = currentChannel.getParent().getChildrenByType("ODL");
		callButton.setEnabled(talkTarget != null);
		talkButton.setEnabled(talkTarget != null);
		listenButton.setEnabled(currentChannel.findSameDevice("IA") != null);
		// PTZ and presets both require getPtz() to be non-null.
		ptzButton.setEnabled(currentChannel.getPtz() != null);
		presetButton.setEnabled(currentChannel.getPtz() != null);
		odlButton.setEnabled(!devices.isEmpty());
	}

	/** Leaves full screen. */
	void restoreLayout() {
		applyLayout(false);
	}

	/**
	 * Full screen hides the action bar and moves the toolbar into the float bar over the picture,
	 * which a tap shows for a while; otherwise the toolbar goes back above toolbar_replay_render.
	 */
	private void applyLayout(boolean full) {
		fullScreen = full;
		DeviceUtils.setActionBarVisible(this, !full);
		if (full)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Scale mode is 1 in full screen and 0 otherwise, matching the 0 that onCreate sets.
		videoView.setScaleMode(full ? (byte) 1 : (byte) 0);
		// A view can have only one parent, so the toolbar is detached from its current parent
		// before it is added elsewhere.
		View toolBar = findViewById(R.id.toolbar_realtime_render);
		((ViewGroup) toolBar.getParent()).removeView(toolBar);
		if (full) {
			needsRestore = true;
			((ViewGroup) floatBar).addView(toolBar);
			floatBar.setVisibility(View.VISIBLE);
			// StartAnimationRunnable runs on the float bar after 2000 ms.
			floatBar.postDelayed(new StartAnimationRunnable(this), 2000);
		} else {
			floatBar.setVisibility(View.GONE);
			View replayBar = findViewById(R.id.toolbar_replay_render);
			ViewGroup root = (ViewGroup) replayBar.getParent();
			// Inserting at the replay bar's index puts the toolbar directly before the replay bar
			// in the root.
			root.addView(toolBar, root.indexOfChild(replayBar));
		}
	}

	/** Switches to the previous channel (a fling to the right). */
	@Override
	public void onPrevChannel(RealtimeRenderView view) {
		// A tap or fling while a lookup is running is ignored, so only one switch thread exists at
		// a time.
		if (pendingSwitch == null) {
			pendingSwitch = new PrevChannelThread(this, "previous channel");
			pendingSwitch.start();
		}
	}

	/** Switches to the next channel (a fling to the left). */
	@Override
	public void onNextChannel(RealtimeRenderView view) {
		// Works the same as onPrevChannel and shares its pendingSwitch guard, so prev and next
		// lookups never overlap.
		if (pendingSwitch == null) {
			pendingSwitch = new NextChannelThread(this, "next channel");
			pendingSwitch.start();
		}
	}

	/** Called when a view has been clicked. */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_snapshot:
			// The button is disabled before the capture starts, so a second tap cannot start
			// another capture while it is off.
			snapshotButton.setEnabled(false);
			videoView.snapshot(new NotifyToneListener(this));
			break;
		case R.id.bt_prev:
			onPrevChannel(videoView);
			break;
		case R.id.bt_next:
			onNextChannel(videoView);
			break;
		case R.id.bt_fullscreen:
			// Toggles full screen whatever the orientation is; the next rotation sets it again in
			// onConfigurationChanged.
			applyLayout(!fullScreen);
			break;
		default:
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape always enters full screen and portrait always leaves it; any other orientation
		// value changes nothing.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			applyLayout(true);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			applyLayout(false);
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.new_varender);
		Intent intent = getIntent();
		streamMode = intent.getIntExtra("stream_type", 0);
		Domain root = Domain.getInstance();
		// Both keys come from the intent. The "IV" path must resolve to a VideoChannel, because
		// its name is used right away.
		channelGroup = root.findByPath(intent.getStringExtra("parent_id"));
		currentChannel = (VideoChannel) root.findByPath(intent.getStringExtra("IV"));
		setTitle(currentChannel.getName());

		// The replay toolbar stays hidden, but applyLayout still uses it as the anchor that the
		// realtime toolbar is inserted before.
		findViewById(R.id.toolbar_replay_render).setVisibility(View.GONE);
		videoView = (RealtimeRenderView) findViewById(R.id.realtime_render);
		videoView.setScaleMode((byte) 0);
		videoView.setPicturePath("/sdcard/MobileMonitor/Snapshot/");
		videoView.setPictureConfigPath("/sdcard/MobileMonitor/SnapshotConfig/");
		// touches on the picture drive the PTZ only while touch PTZ is switched on
		videoView.setPtzControlEnable(false);
		videoView.setOnTouchListener(new GestureTouchListener(this));
		videoView.getHolder().addCallback(new PreviewSurfaceCallback(this));
		statusListener = new RenderStateCallback(this, videoView);
		statusText = (TextView) findViewById(R.id.tv_status);
		ptzBar = findViewById(R.id.ptz_bar);
		floatBar = findViewById(R.id.float_bar_ref);

		// Both fades last 300 ms and share one AnimationVisibilityListener.
		showAnimation = new AlphaAnimation(0.0f, 1.0f);
		showAnimation.setDuration(300);
		hideAnimation = new AlphaAnimation(1.0f, 0.0f);
		hideAnimation.setDuration(300);
		Animation.AnimationListener animationListener = new AnimationVisibilityListener(this);
		showAnimation.setAnimationListener(animationListener);
		hideAnimation.setAnimationListener(animationListener);

		View toolBar = findViewById(R.id.toolbar_realtime_render);
		ViewToggleListener controlListener = new ControlButtonListener(this);
		playButton = (CheckableImageView) toolBar.findViewById(R.id.bt_play);
		recordButton = (CheckableImageView) toolBar.findViewById(R.id.bt_record);
		ptzButton = (CheckableImageView) toolBar.findViewById(R.id.bt_ptz);
		presetButton = (CheckableImageView) toolBar.findViewById(R.id.bt_preset);
		odlButton = (CheckableImageView) toolBar.findViewById(R.id.bt_odl);
		callButton = (CheckableImageView) toolBar.findViewById(R.id.bt_call);
		listenButton = (CheckableImageView) toolBar.findViewById(R.id.bt_listen);
		talkButton = (CheckableImageView) toolBar.findViewById(R.id.bt_talk);
		// All eight checkable buttons report to one ControlButtonListener, while snapshot, prev,
		// next and full screen use onClick instead.
		for (CheckableImageView button : new CheckableImageView[] {playButton, recordButton, ptzButton,
				presetButton, odlButton, callButton, listenButton, talkButton}) {
			button.setOnCheckedChangeListener(controlListener);
		}
		snapshotButton = (CheckableImageView) toolBar.findViewById(R.id.bt_snapshot);
		snapshotButton.setOnClickListener(this);
		toolBar.findViewById(R.id.bt_prev).setOnClickListener(this);
		toolBar.findViewById(R.id.bt_next).setOnClickListener(this);
		toolBar.findViewById(R.id.bt_fullscreen).setOnClickListener(this);

		PtzTouchListener ptzListener = new PtzTouchListener(this);
		// The ten PTZ keys are looked up with these R.drawable values as view ids, and all of them
		// share one PtzTouchListener.
		for (int id : new int[] {R.drawable.ptz_up, R.drawable.ptz_down, R.drawable.ptz_left,
				R.drawable.ptz_right, R.drawable.ptz_zoom_in, R.drawable.ptz_zoom_out,
				R.drawable.ptz_pull_in, R.drawable.ptz_pull_out, R.drawable.ptz_aperture_open,
				R.drawable.ptz_aperture_close}) {
			findViewById(id).setOnTouchListener(ptzListener);
		}
		// the preset bar holds the "save" check box and one cell per preset number
		ViewGroup presetBar = (ViewGroup) findViewById(R.id.ptz_preset_pos_bar);
		presetCheck = (Checkable) presetBar.findViewById(R.id.cb_preset_save);
		View.OnClickListener presetListener = new PresetPositionClickListener(this);
		for (int i = 0; i < presetBar.getChildCount(); i++) {
			// Excluding the save check box leaves it with its own checked behaviour.
			if (presetBar.getChildAt(i) != presetCheck) {
				presetBar.getChildAt(i).setOnClickListener(presetListener);
			}
		}
		View holdToTalk = findViewById(R.id.btn_hold_to_talk);
		holdToTalk.setOnTouchListener(new PttTouchListener(this, holdToTalk));

		// ACTION_HEADSET_PLUG is sticky: the current state arrives at once
		stateReceiver = new StateChangeReceiver(this);
		registerReceiver(stateReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

		// Snapshot and record start disabled and portrait is held until the stream shows; after
		// that the device buttons are set and play is toggled on.
		setStreamShown(this, false);
		refreshChannelViews();
		playButton.toggle();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(stateReceiver);
		// Clearing this makes a lookup that is still running skip its post to this finishing
		// activity.
		pendingSwitch = null;
		// finishing: ControlButtonListener leaves the other buttons as they are
		if (videoView.isPlaying()) {
			playButton.toggle();
		}
		callButton.uncheck();
		talkButton.uncheck();
		listenButton.uncheck();
		super.onDestroy();
	}
}
