/*
 * Robolectric tests of MainActivity's remote storage screens after a StandIn login with the
 * software decoder turned on. Graphics run in native mode so that replayed frames can be decoded
 * and drawn. files walks the storage tab down a tree of list fragments and the date-time picker,
 * and list waits for each new ListFragment on top. await and progressReaches poll the main looper
 * with sleeps, because replies and decoding run on other threads. One test replays, seeks, records
 * and plays to the end and past it; the other checks an empty range and downloads a snapshot.
 */
package com.selravia.mcu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.SurfaceHolder;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.selravia.android.fuxin.babyonline.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import app.device.MediaTarget;

/** Remote recordings and snapshots on the stand-in server: list by time range, replay with seek and record, download. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RemoteStorageTest {
	MainActivity main;
	/**
	 * The fragment that list() returned last; the next call waits until a different fragment
	 * replaces it, so two calls never return the same list.
	 */
	Object shown;

	@Before
	public void setUp() throws Exception {
		StandIn.reset();
		main = StandIn.login();
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("key_use_soft_decoder", true).commit();
	}

	/** Runs the main looper until the condition holds (at most 20 s). */
	static void await(String what, Callable<Boolean> cond) throws Exception {
		// 400 rounds of 50 ms give the 20 s; the looper is idled before each check so posted UI
		// work is visible to the condition.
		for (int i = 0; i < 400; i++) {
			ShadowLooper.idleMainLooper();
			if (cond.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** The replayer's seek bar reaches the position within 4 s. */
	static void progressReaches(Replayer r, int position) throws Exception {
		// 80 rounds of 50 ms give 4 s, and the loop stops early once the bar reaches the position.
		for (int i = 0; i < 80 && r.seekBar.getProgress() < position; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue(r.seekBar.getProgress() + " < " + position, r.seekBar.getProgress() >= position);
	}

	/** Waits for a new list fragment on top to load and returns its list. */
	ListView list() throws Exception {
		await("list", () -> main.currentFragment != shown && main.currentFragment instanceof ListFragment
				&& ((ListFragment) main.currentFragment).getListAdapter() != null);
		shown = main.currentFragment;
		return ((ListFragment) shown).getListView();
	}

	static void click(ListView l, String text) {
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			// Rows are matched by their string form containing text, so the first matching row
			// wins; for example ".avi" picks the first recording listed.
			if (String.valueOf(l.getAdapter().getItem(i)).contains(text)) {
				l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError(text + " not listed");
	}

	/**
	 * Storage tab, a storage type, down the tree to camera 1 of the device, the storage unit (if asked) and through the
	 * time picker; daysBack 0 = the default last day.
	 */
	ListView files(int storageType, String device, int unit, int daysBack) throws Exception {
		main.findViewById(R.id.main_storager).performClick();
		ShadowLooper.idleMainLooper();
		main.currentFragment.getView().findViewById(storageType).performClick();
		click(list(), "road");
		click(list(), device);
		click(list(), "Camera 1");
		// A negative unit skips the storage unit dialog; when a unit is asked for, that dialog
		// must offer exactly two units, and the index picks one of them.
		if (unit >= 0) {
			assertEquals(2, Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
			Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(unit);
			ShadowLooper.idleMainLooper();
		}
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// The picker takes two dates in turn, the start and then the end. day starts daysBack days
		// back and moves forward one day between them, so daysBack 400 gives a range from 400 to
		// 399 days ago. With daysBack 0 the picker keeps its own values and next is simply pressed
		// twice.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -daysBack);
		for (int i = 0; i < 2; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
			if (daysBack > 0) {
				((DatePicker) picker.findViewById(R.id.dp)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
			}
			picker.findViewById(R.id.bt_date_time_picker_next).performClick();
			ShadowLooper.idleMainLooper();
		}
		return list();
	}

	@Test
	public void recordingPlaysSeeksRecordsAndEnds() throws Exception {
		ListView recordings = files(R.id.storage_type_device_record, "Parking lot", 1, 0);
		// More than 20 rows means the list joined more than one reply page of 20 records.
		assertTrue("more than one reply page (20 records)", recordings.getCount() > 20);
		click(recordings, ".avi");
		Intent play = Shadows.shadowOf(main).getNextStartedActivity();
		final Replayer r = Robolectric.buildActivity(Replayer.class, play).setup().get();
		// The fake surface holder does not call its callbacks itself, so the test reports a
		// created 320×240 surface to each of them before waiting for a frame.
		ShadowSurfaceView.FakeSurfaceHolder holder = Shadows.shadowOf(r.renderView).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : holder.getCallbacks()) {
			c.surfaceCreated(holder);
			c.surfaceChanged(holder, 0, 320, 240);
		}
		await("a decoded frame", () -> r.renderView.getLatestBitmap() != null);
		assertTrue(r.startButton.isChecked());
		assertEquals(30, r.seekBar.getMax());
		// storageIndex 1 matches the unit that files() picked from the dialog.
		assertEquals(1, ((MediaTarget) r.source).storageIndex);
		// the bar follows the picture, from the start and from where a seek put it
		progressReaches(r, 2);
		r.seekBar.setProgress(12);
		Shadows.shadowOf(r.seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(r.seekBar);
		// After a seek to 12 the bar must reach 14, which shows it advances from the new position.
		progressReaches(r, 14);

		r.channel1Button.performClick();
		assertTrue(r.channel1Button.isChecked());
		// The names taken before recording let the new file be told apart from older ones.
		List<String> before = Arrays.asList(new File("/sdcard/MobileMonitor/Storage").list());
		r.recordButton.performClick();
		assertTrue(r.recordButton.isChecked());
		Thread.sleep(1000);
		r.recordButton.performClick();
		String name = ((MediaTarget) r.source).name + "-";
		// The recording is named after the source's name followed by a dash; with the earlier
		// names excluded, exactly one match must appear.
		File[] recorded = new File("/sdcard/MobileMonitor/Storage").listFiles((d, n) -> n.startsWith(name) && !before.contains(n));
		assertEquals(1, recorded.length);
		assertTrue(recorded[0].length() > 0);
		// Each recording has an xml file with the same base name under StorageConfig; delete
		// returning true proves that file was written.
		assertTrue(new File("/sdcard/MobileMonitor/StorageConfig", recorded[0].getName().replaceAll("avi$", "xml")).delete());
		recorded[0].delete();

		// A seek to 27 of 30 lets playback reach the end soon; at the end the start button
		// unchecks and playback stops.
		r.seekBar.setProgress(27);
		Shadows.shadowOf(r.seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(r.seekBar);
		await("the end", () -> main.getString(R.string._replay_end).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(r.startButton.isChecked());
		assertFalse(r.isPlaying());

		r.startButton.performClick();
		assertTrue(r.isPlaying());
		// A seek to the very end, 30, ends in a playback-failed toast rather than the end toast,
		// and the start button unchecks again.
		r.seekBar.setProgress(30);
		Shadows.shadowOf(r.seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(r.seekBar);
		await("the error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Playback failed"));
		assertFalse(r.startButton.isChecked());
		r.finish();
	}

	@Test
	public void emptyRangeThenSnapshotDownloadsAndOpens() throws Exception {
		// 400 days back is a range with no snapshots, so the list is empty and its empty view
		// shows the no-remote-file text.
		ListView none = files(R.id.storage_type_platform_snapshot, "Front gate", -1, 400);
		assertEquals(0, none.getAdapter().getCount());
		assertEquals(main.getString(R.string._no_remote_file), ((TextView) none.getEmptyView()).getText().toString());
		// Goes back until the storage type screen is on top again, so files() can choose another
		// type from it.
		while (!(main.currentFragment instanceof StorageTypeFragment)) {
			main.onBackPressed();
		}

		// External storage is marked as mounted so that the download can be saved.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ListView snaps = files(R.id.storage_type_device_snapshot, "Front gate", -1, 0);
		MediaTarget first = (MediaTarget) snaps.getAdapter().getItem(0);
		File file = new File("/sdcard/MobileMonitor/Snapshot", first.name);
		// Deleting any earlier copy first ensures the file compared below comes from this
		// download.
		file.delete();
		click(snaps, first.name);
		await("the download", () -> main.getString(R.string._download_complete).equals(ShadowToast.getTextOfLatestToast()));
		Intent open = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(file.getPath(), open.getData().getPath());
		// The saved file must equal, byte for byte, the snapshot kept in stubs/data.
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/snapshot.jpg").toPath()), Files.readAllBytes(file.toPath()));
		file.delete();
	}
}
