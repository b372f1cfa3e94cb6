package com.selravia.mcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.selravia.android.fuxin.babyonline.R;
import com.selravia.mcu.render.ErrorListener;
import com.selravia.mcu.render.RealtimeRenderView;
import com.selravia.mcu.settings.StreamType;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.device.VideoChannel;
import standin.VideoServer;

/** Live view on the stand-in server: the user logs in, opens a channel in the device tree and uses the live-view screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SpeakerShadow.class)
public class VARenderTest {
	VideoServer server;
	MainActivity main;
	ActivityController<VARender> controller;
	VARender render;
	/**
	 * Only files matched by added go here; tearDown deletes them so later runs start from the same
	 * directory listings.
	 */
	final List<File> created = new ArrayList<File>();

	@Before
	public void setUp() throws Exception {
		server = StandIn.reset();
		// The server lives for the whole JVM, so its log is cleared before login and logged() only
		// matches commands sent during this test.
		server.commands.clear();
		// Written before login so the activities read them when they start; the touch-PTZ part of
		// a later test switches the PTZ type to "1".
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("key_use_soft_decoder", true).putString("list_ptz_ctrl_type", "0").commit();
		main = StandIn.login();
	}

	@After
	public void tearDown() {
		// Null when no render was built; otherwise the activity goes through pause, stop and
		// destroy like a user leaving the screen.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		for (File f : created) {
			f.delete();
		}
	}

	/** Runs the main looper until done() holds (at most 10 s). */
	static boolean until(BooleanSupplier done) throws InterruptedException {
		// 200 rounds of 50 ms give the 10 s limit; the condition is tested right after idling so
		// UI updates posted by worker threads count.
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** Opens nodes from the tree root down to the first channel and returns the list showing it. */
	ListView channelList() throws Exception {
		while (true) {
			// A one-element array, because the lambda can only assign through an effectively final
			// reference.
			ListView[] list = new ListView[1];
			assertTrue(until(() -> {
				// Read inside the lambda, not once, so each round sees whichever fragment is
				// current after the last click.
				ResourceListFragment f = (ResourceListFragment) main.currentFragment;
				return f.getListAdapter() != null && f.getListAdapter().getCount() > 0 && (list[0] = f.getListView()) != null;
			}));
			// Stops at the first level whose first item is a channel; otherwise item 0 is opened
			// and the loop waits for its children to load.
			if (list[0].getAdapter().getItem(0) instanceof VideoChannel) {
				return list[0];
			}
			list[0].performItemClick(list[0].getAdapter().getView(0, null, list[0]), 0, 0);
		}
	}

	/** Builds the VARender that MainActivity started and waits for the first picture. */
	VARender startRender() throws Exception {
		// The click recorded the VARender intent without launching it, so the test builds the
		// activity from that intent itself.
		Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(VARender.class.getName(), intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(VARender.class, intent).setup();
		render = controller.get();
		// Waiting only for started is not enough: later steps also need a decoded frame in the
		// view.
		assertTrue(until(() -> render.started && render.videoView.getLatestBitmap() != null));
		return render;
	}

	/** Clicks the first channel of the tree, as a user would. */
	VARender open() throws Exception {
		ListView list = channelList();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		return startRender();
	}

	static void touch(View v, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Both times are now and meta state is 0; the event comes from a shared pool, hence the
		// recycle after dispatch.
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	boolean logged(String command) throws InterruptedException {
		return until(() -> {
			// Iterated while holding the list's lock, since commands can arrive while the test is
			// polling.
			synchronized (server.commands) {
				for (String c : server.commands) {
					// A substring match, so a pattern such as "CTL_PTZ_SetPresetPos" accepts any
					// arguments after it.
					if (c.contains(command)) {
						return true;
					}
				}
				return false;
			}
		});
	}

	static List<String> names(String dir) {
		String[] names = new File(dir).list();
		// list() gives null when the folder does not exist yet; that is taken as empty, so a first
		// run still diffs correctly.
		return names == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(names));
	}

	/** This channel's files added to dir since before (other tests may write there too); they are deleted after the test. */
	List<File> added(String dir, List<String> before) {
		List<File> files = new ArrayList<File>();
		for (String n : names(dir)) {
			// The "Camera 1-" prefix ties a file to the opened channel, so files of other channels
			// are neither counted nor deleted.
			if (!before.contains(n) && n.startsWith("Camera 1-")) {
				files.add(new File(dir, n));
			}
		}
		created.addAll(files);
		return files;
	}

	@Test
	public void openWithStreamTypePlayStopAndSwitchCameras() throws Exception {
		ListView list = channelList();
		// The long click is called directly on the listener to open the stream-type dialog; item 2
		// is the choice that the assertion below checks as HD.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		startRender();
		assertEquals(StreamType.HD.toString(), render.currentChannel.getConfig().mode);
		assertEquals("Camera 1", render.getTitle().toString());

		Bitmap first = render.videoView.getLatestBitmap();
		// Frames a second apart from a moving picture must differ; sameAs compares pixels, not
		// object identity.
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		assertFalse("the picture moves", first.sameAs(render.videoView.getLatestBitmap()));

		// Play toggles: the first click pauses, the second resumes.
		render.playButton.performClick();
		assertFalse(render.videoView.isPlaying());
		render.playButton.performClick();
		assertTrue(render.videoView.isPlaying());

		VideoChannel camera1 = render.currentChannel;
		render.findViewById(R.id.bt_next).performClick();
		// Switching is asynchronous, so the test waits for currentChannel to change, comparing by
		// identity.
		assertTrue(until(() -> render.currentChannel != camera1));
		assertEquals("IV(PU0001-1)", render.currentChannel.getKey());
		assertEquals("Camera 2", render.getTitle().toString());
		assertTrue(render.videoView.isPlaying());
		render.findViewById(R.id.bt_prev).performClick();
		assertTrue(until(() -> render.currentChannel == camera1));
		assertTrue(render.videoView.isPlaying());
	}

	@Test
	public void snapshotIsSavedAndOpens() throws Exception {
		open();
		// Listings are taken before the click so added() can tell the new picture and its config
		// file from older ones.
		List<String> pictures = names("/sdcard/MobileMonitor/Snapshot");
		List<String> configs = names("/sdcard/MobileMonitor/SnapshotConfig");
		render.snapshotButton.performClick();
		// The button re-enabling is the sign the save has finished, so the files are listed only
		// after that.
		assertTrue(until(() -> render.snapshotButton.isEnabled()));
		List<File> saved = added("/sdcard/MobileMonitor/Snapshot", pictures);
		assertEquals(1, saved.size());
		Bitmap picture = BitmapFactory.decodeFile(saved.get(0).getPath());
		assertEquals(320, picture.getWidth());
		assertEquals(1, added("/sdcard/MobileMonitor/SnapshotConfig", configs).size());
		// the picture is offered for sharing under the channel's name
		assertEquals("Camera 1", Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void localRecordingRestartsOnFullFileAndStops() throws Exception {
		open();
		List<String> before = names("/sdcard/MobileMonitor/Storage");
		List<String> configs = names("/sdcard/MobileMonitor/StorageConfig");
		render.recordButton.performClick();
		assertTrue(render.localRecorder.isOpen());
		// Gives the first file time to receive frames before the error arrives.
		Thread.sleep(1500);
		// the recorder's writer says the file is full
		Field callback = RealtimeRenderView.class.getDeclaredField("recordCallback");
		callback.setAccessible(true);
		((ErrorListener) callback.get(render.videoView)).onError(-104);
		ShadowLooper.idleMainLooper();
		// Button still checked and recorder still open: the error rolls over to a new file instead
		// of ending the recording.
		assertTrue(render.recordButton.isChecked());
		assertTrue(render.localRecorder.isOpen());
		Thread.sleep(1000);
		render.recordButton.performClick();
		assertFalse(render.localRecorder.isOpen());
		List<File> files = added("/sdcard/MobileMonitor/Storage", before);
		// Two files, one before and one after the rollover, each with more than 1000 bytes of data
		// and each with its own config file.
		assertEquals(2, files.size());
		for (File f : files) {
			assertTrue(f.getName(), f.length() > 1000);
		}
		assertEquals(2, added("/sdcard/MobileMonitor/StorageConfig", configs).size());
	}

	@Test
	public void ptzButtonsTouchAndPresets() throws Exception {
		open();
		render.ptzButton.performClick();
		assertEquals(View.VISIBLE, render.ptzBar.getVisibility());
		// Looked up by a drawable resource id, which the layout uses as the view id of the left
		// PTZ button.
		View left = render.findViewById(R.drawable.ptz_left);
		// Press and release map to a start command and a stop command, both checked in the server
		// log.
		touch(left, MotionEvent.ACTION_DOWN, 1, 1);
		touch(left, MotionEvent.ACTION_UP, 1, 1);
		assertTrue(logged("PU0001 PTZ0 CTL_PTZ_StartTurnLeft"));
		assertTrue(logged("PU0001 PTZ0 CTL_PTZ_StopTurn"));

		render.presetButton.performClick();
		// Opening presets hides the PTZ bar; only one of the two bars is shown at a time.
		assertEquals(View.GONE, render.ptzBar.getVisibility());
		ViewGroup presets = (ViewGroup) render.findViewById(R.id.ptz_preset_pos_bar);
		assertEquals(View.VISIBLE, presets.getVisibility());
		TextView three = null;
		for (int i = 0; i < presets.getChildCount(); i++) {
			// presetCheck sits in the same bar and is skipped; the other children are numbered
			// preset buttons, matched by their text.
			if (presets.getChildAt(i) != render.presetCheck && "3".equals(((TextView) presets.getChildAt(i)).getText().toString())) {
				three = (TextView) presets.getChildAt(i);
			}
		}
		three.performClick();
		assertTrue(logged("CTL_PTZ_MoveToPresetPos PresetPos=3"));
		// With the check set, the same preset button stores the position instead of moving to it.
		render.presetCheck.toggle();
		three.performClick();
		assertTrue(logged("CTL_PTZ_SetPresetPos"));
		render.presetButton.performClick();

		// touch PTZ: dragging the picture down turns the camera up
		PreferenceManager.getDefaultSharedPreferences(render).edit().putString("list_ptz_ctrl_type", "1").commit();
		// Cleared so the StopTurn check below cannot match the one logged by the button part of
		// this test.
		server.commands.clear();
		render.ptzButton.performClick();
		touch(render.videoView, MotionEvent.ACTION_DOWN, 100, 100);
		touch(render.videoView, MotionEvent.ACTION_MOVE, 100, 200);
		touch(render.videoView, MotionEvent.ACTION_UP, 100, 200);
		// Advances the looper clock by 600 ms so work the gesture posted with a delay also runs.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		assertTrue(logged("PU0001 PTZ0 CTL_PTZ_StartTurnUp"));
		assertTrue(logged("PU0001 PTZ0 CTL_PTZ_StopTurn"));

		// two fingers that barely move end their pinch; the next one that spreads zooms in
		pinch(render.videoView, MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 300);
		pinch(render.videoView, MotionEvent.ACTION_POINTER_UP | 1 << 8, 302);
		pinch(render.videoView, MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 40);
		pinch(render.videoView, MotionEvent.ACTION_MOVE, 60);
		pinch(render.videoView, MotionEvent.ACTION_POINTER_UP | 1 << 8, 60);
		assertTrue(logged("PU0001 PTZ0 CTL_PTZ_ZoomInPicture"));
	}

	/** A two-finger event on v, the fingers dx apart on one line. */
	static void pinch(View v, int action, float dx) {
		// Pointer 0 keeps the default id 0; pointer 1 is given id 1.
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		props[1].id = 1;
		coords[0].x = coords[0].y = coords[1].y = 10;
		// Both fingers are at y 10 and x differs by dx, so dx is the pinch span: 300 then 302
		// barely moves, 40 to 60 spreads.
		coords[1].x = 10 + dx;
		long now = SystemClock.uptimeMillis();
		// Pointer count 2, meta and button state 0, x and y precision 1, and device, edge flags,
		// source and flags all 0.
		MotionEvent e = MotionEvent.obtain(now, now, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void odlOutputToggles() throws Exception {
		open();
		render.odlButton.performClick();
		ViewGroup bar = (ViewGroup) render.findViewById(R.id.odl_bar);
		assertTrue(until(() -> bar.getChildCount() == 1));
		CheckedTextView light = (CheckedTextView) bar.getChildAt(0);
		assertFalse(light.isChecked());
		light.performClick();
		// The checked state changes asynchronously, so the test waits for it before reading the
		// log.
		assertTrue(until(() -> light.isChecked()));
		assertTrue(logged("PU0001 ODL0 CTL_ODL_SetStatus Status=1"));
		light.performClick();
		assertTrue(until(() -> !light.isChecked()));
		assertTrue(logged("PU0001 ODL0 CTL_ODL_SetStatus Status=0"));
	}

	@Test
	public void listenTalkHoldToTalkAndCall() throws Exception {
		open();
		View holdToTalk = render.findViewById(R.id.btn_hold_to_talk);
		// Baseline taken before listening, since the shadow's counter is shared across all tests
		// in the JVM.
		long heard = SpeakerShadow.samples.get();
		render.listenButton.performClick();
		assertTrue(render.streamController.isRunning());
		assertTrue("listen audio is played", until(() -> SpeakerShadow.samples.get() > heard + 8000));
		assertEquals(View.VISIBLE, holdToTalk.getVisibility());

		render.talkButton.performClick();
		// Starting talk stops the listen stream; from here the call session carries audio both
		// ways, checked on the server and on the speaker.
		assertFalse(render.streamController.isRunning());
		assertTrue(render.callSession.isTalking());
		int sent = server.getTalkFrames();
		assertTrue("talk audio reaches the device", until(() -> server.getTalkFrames() > sent + 5));
		long down = SpeakerShadow.samples.get();
		assertTrue("the device's audio is played", until(() -> SpeakerShadow.samples.get() > down + 8000));

		// hold-to-talk: released, the microphone pauses
		touch(holdToTalk, MotionEvent.ACTION_DOWN, 1, 1);
		touch(holdToTalk, MotionEvent.ACTION_UP, 1, 1);
		// 300 ms lets frames already in flight arrive before the count is frozen; the next 500 ms
		// must add none.
		Thread.sleep(300);
		int paused = server.getTalkFrames();
		Thread.sleep(500);
		assertEquals(paused, server.getTalkFrames());
		// pressed again, it is sent again
		touch(holdToTalk, MotionEvent.ACTION_DOWN, 1, 1);
		assertTrue(until(() -> server.getTalkFrames() > paused + 5));
		touch(holdToTalk, MotionEvent.ACTION_UP, 1, 1);

		render.callButton.performClick();
		// Call and talk exclude each other: starting a call unchecks talk.
		assertFalse(render.talkButton.isChecked());
		assertTrue(render.callSession.isCalling());
		int called = server.getTalkFrames();
		assertTrue(until(() -> server.getTalkFrames() > called + 5));
		assertTrue(logged("PU0001 OA0 CTL_SCHEDULER_StartCall"));
		render.callButton.performClick();
		// Stopping the call ends the session and hides hold-to-talk again.
		assertFalse(render.callSession.isRunning());
		assertEquals(View.GONE, holdToTalk.getVisibility());

		// a talk cancelled as it ends (a camera switch stops it while its request is pending) starts no call
		render.talkButton.performClick();
		render.talkButton.performClick();
		render.talkListener.onEvent(render.callSession, 24583);
		ShadowLooper.idleMainLooper();
		assertFalse(render.callButton.isChecked());
		assertFalse(render.callSession.isRunning());
	}

	@Test
	public void fullScreenWithFloatBar() throws Exception {
		open();
		View toolBar = render.findViewById(R.id.toolbar_realtime_render);
		render.findViewById(R.id.bt_fullscreen).performClick();
		assertTrue(render.fullScreen);
		// Full screen sets the window flag and moves the toolbar into the float bar.
		assertTrue((render.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertSame(render.floatBar, toolBar.getParent());
		assertEquals(View.VISIBLE, render.floatBar.getVisibility());
		// 3 s of looper time hides the float bar; a tap on the picture shows it again.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(View.GONE, render.floatBar.getVisibility());
		touch(render.videoView, MotionEvent.ACTION_DOWN, 50, 50);
		touch(render.videoView, MotionEvent.ACTION_UP, 50, 50);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(View.VISIBLE, render.floatBar.getVisibility());
		render.findViewById(R.id.bt_fullscreen).performClick();
		assertFalse(render.fullScreen);
		// Leaving full screen takes the toolbar back out of the float bar.
		assertNotSame(render.floatBar, toolBar.getParent());

		// turning the phone: the manifest keeps the activity, which goes full screen
		Configuration landscape = new Configuration(render.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// configurationChange recreates the activity unless it handles the change itself;
		// assertSame shows it was kept.
		controller.configurationChange(landscape);
		assertSame(render, controller.get());
		assertTrue(render.fullScreen);
		assertTrue(render.videoView.isPlaying());
	}
}
