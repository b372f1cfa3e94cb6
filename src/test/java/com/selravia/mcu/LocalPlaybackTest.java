package com.selravia.mcu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.SeekBar;

import app.view.Player;
import recorder.StreamRecorder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalPlaybackTest {
	private final File avi = new File("/sdcard/MobileMonitor/Storage/lf-" + System.nanoTime() + ".avi");

	/** Records 10 s of the stand-in's clip at 10 fps as live view does: frames pumped into StreamRecorder. */
	@Before
	public void record() throws Exception {
		byte[] s = Files.readAllBytes(Paths.get("stubs/data/clip.h264"));
		List<Integer> at = new ArrayList<Integer>(); // access units start at an SPS (IDR follows) or a non-IDR slice
		for (int i = 0; i + 4 < s.length; i++)
			if (s[i] == 0 && s[i + 1] == 0 && s[i + 2] == 0 && s[i + 3] == 1 && ((s[i + 4] & 31) == 7 || (s[i + 4] & 31) == 1))
				at.add(i);
		at.add(s.length);
		StreamRecorder rec = StreamRecorder.getInstance();
		assertEquals(0, rec.open(avi.getPath(), 900000));
		for (int n = 0; n < 100; n++) {
			int from = at.get(n % (at.size() - 1)), len = at.get(n % (at.size() - 1) + 1) - from;
			ByteBuffer f = ByteBuffer.allocate(48 + len).order(ByteOrder.LITTLE_ENDIAN);
			f.put(1, (byte) 0xFF).putShort(2, (short) n).put(4, (byte) 1).putInt(12, n * 100);
			f.put(16, (byte) ((s[from + 4] & 31) == 7 ? 1 : 0)).putShort(20, (short) 320).putShort(22, (short) 240);
			f.position(48);
			f.put(s, from, len);
			assertEquals(0, rec.pump((byte) 1, f.array(), 8, f.capacity() - 8));
		}
		rec.stop();
	}

	@After
	public void cleanUp() {
		Player.getInstance(avi.getPath()).release();
		avi.delete();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 3000; !done.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void playPauseAndSeekALocalRecording() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("key_use_soft_decoder", true).commit();
		Replayer r = Robolectric.buildActivity(Replayer.class, new Intent().setData(Uri.fromFile(avi))).setup().get();
		SeekBar bar = r.seekBar;
		// The surface gets its size: the pending play starts.
		shadowOf(r.renderView).getFakeSurfaceHolder().emitSurfaceChanged(4, 320, 240);
		assertTrue(r.startButton.isChecked());
		waitFor(() -> bar.getProgress() > 0);
		assertEquals(9900, bar.getMax());
		Bitmap picture = r.renderView.getLatestBitmap();
		assertEquals(320, picture.getWidth());
		assertTrue(picture.getPixel(0, 0) != picture.getPixel(160, 120) || picture.getPixel(0, 0) != picture.getPixel(319, 239));

		// A touch without a move pauses reading, and letting go goes on from there.
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		drag.onStopTrackingTouch(bar);
		int tapped = bar.getProgress();
		waitFor(() -> bar.getProgress() > tapped + 1000);

		// Dragging the bar to 7.5 s pauses reading; letting go goes on from the next key frame (8 s).
		drag.onStartTrackingTouch(bar);
		bar.setProgress(7500);
		drag.onProgressChanged(bar, 7500, true);
		drag.onStopTrackingTouch(bar);
		waitFor(() -> bar.getProgress() >= 8000);

		// The play button pauses (stops and rewinds), and plays again from the start.
		r.startButton.performClick();
		assertFalse(Player.getInstance(avi.getPath()).isPrepared());
		assertEquals(0, bar.getProgress());
		r.startButton.performClick();
		waitFor(() -> bar.getProgress() > 0 && bar.getProgress() < 8000);
	}
}
