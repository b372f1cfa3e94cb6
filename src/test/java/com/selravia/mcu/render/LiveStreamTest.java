/*
 * Exercises the streaming path below the live-view screen, with no VARender. Each test logs in
 * through StandIn, finds the first camera by walking the device tree, and starts it on a bare
 * RealtimeRenderView with the soft decoder. One test checks that decoded pictures change and that
 * audio reaches the player, by swapping the AudioPlayer's track for one that keeps the peak
 * sample. The other records a few seconds to a file and reads it back with ReaderWriter to check
 * which streams it holds and the first video frame.
 */
package com.selravia.mcu.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.codec.AudioPlayer;
import android.codec.GatedAudioTrack;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.selravia.mcu.MainActivity;
import com.selravia.mcu.ProcessMemoryShadow;
import com.selravia.mcu.StandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.device.Domain;
import app.device.SelfTarget;
import app.device.Target;
import app.device.VideoChannel;
import libs.ReaderWriter;
import recorder.StreamRecorder;

/** A camera's live stream from the stand-in server: StreamFetcher, Channel, FramePool, VideoDecodeShell, the soft decoder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ProcessMemoryShadow.class)
public class LiveStreamTest {
	@Before
	public void setUp() throws Exception {
		StandIn.reset();
	}

	/** The first camera, loading domains and devices on the way as the tree fragment does. */
	static VideoChannel firstChannel(Target t) {
		if (t instanceof VideoChannel) {
			return (VideoChannel) t;
		}
		// Domains and SelfTargets get their call before getChildren so their children are filled
		// in; a null result means no branch below t holds a channel.
		if (t instanceof Domain) {
			((Domain) t).registerNow();
		} else if (t instanceof SelfTarget) {
			((SelfTarget) t).sendSelf();
		}
		for (Object c : t.getChildren()) {
			VideoChannel v = firstChannel((Target) c);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	/** Logs in and starts the first camera on a render view with the soft decoder (no MediaCodec here). */
	static RealtimeRenderView startStream() throws Exception {
		MainActivity main = StandIn.login();
		// Written after login but before the view is built, so startStream picks the soft decoder.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("key_use_soft_decoder", true).commit();
		RealtimeRenderView view = new RealtimeRenderView(main);
		// 0 is the success code; an empty anonymous subclass serves as the talk listener since no
		// talk is started here.
		assertEquals(0, view.startStream(firstChannel(Domain.getInstance()), new TalkStatusListener(view) {}));
		return view;
	}

	/** The view's latest decoded picture once it differs from `before` (any picture when null), within 10 s. */
	static Bitmap nextPicture(RealtimeRenderView view, Bitmap before) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			ShadowLooper.idleMainLooper();
			Bitmap b = view.getLatestBitmap();
			// sameAs compares pixels, so a new Bitmap object holding the same picture does not
			// count as a change.
			if (b != null && (before == null || !b.sameAs(before))) {
				return b;
			}
			Thread.sleep(50);
		}
		return null;
	}

	static final class PeakTrack extends GatedAudioTrack {
		/**
		 * volatile because the player's thread writes it while the test thread polls it.
		 */
		volatile int peak;

		PeakTrack() {
			super(3, 8000, 2, 2, 4096, 1);
		}

		@Override
		public int write(short[] data, int off, int len) {
			for (int i = off; i < off + len; i++) {
				// Only the positive side counts: the highest sample is compared with 3000 and
				// negative swings are ignored.
				peak = Math.max(peak, data[i]);
			}
			return super.write(data, off, len);
		}
	}

	@Test
	public void liveStreamShowsMovingPictureAndPlaysItsAudio() throws Exception {
		RealtimeRenderView view = startStream();
		// as VARender.resumePlayback: the audio in the video stream goes to the AudioPlayer
		view.startAudioPlayback();
		view.setAudioEnable(true);
		// Robolectric's AudioTrack drops short[] writes unseen; this track keeps the peak of what the player writes
		PeakTrack track = new PeakTrack();
		Field f = AudioPlayer.class.getDeclaredField("track");
		f.setAccessible(true);
		// Swapped into the singleton by reflection before frames arrive, so every write the player
		// makes passes through PeakTrack.
		f.set(AudioPlayer.getInstance(), track);

		Bitmap first = nextPicture(view, null);
		assertNotNull("no picture decoded", first);
		Bitmap later = nextPicture(view, first);
		assertNotNull("the picture does not move", later);
		new File("target/media").mkdirs();
		later.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/media/live.png"));
		// Waits up to 100 rounds of 50 ms, that is 5 s, leaving as soon as the peak passes 3000;
		// the stream is stopped before the assertion so a failure does not leave it running.
		for (int i = 0; i < 100 && track.peak < 3000; i++) {
			Thread.sleep(50);
		}
		view.stop();
		assertTrue("no tone reached the audio track", track.peak > 3000);
	}

	@Test
	public void recordedStreamReadsBack() throws Exception {
		RealtimeRenderView view = startStream();
		Bitmap picture = nextPicture(view, null);
		// nanoTime in the name keeps repeated runs from reusing one file.
		File file = new File("/sdcard/MobileMonitor/Storage/media-test-" + System.nanoTime() + ".avi");
		StreamRecorder recorder = StreamRecorder.getInstance();
		assertEquals(0, recorder.open(file.getPath(), 900000));
		// as VARender.openLocalFiles
		view.setStreamWriter(recorder);
		Thread.sleep(2500);
		// The view stops first so frames end before the recorder closes the file.
		view.stop();
		recorder.stop();

		ReaderWriter reader = new ReaderWriter();
		int h = reader.reader_create(file.getPath(), 0);
		ReaderWriter.StreamInfo info = reader.new StreamInfo();
		assertEquals(0, reader.queryStreamInfo(h, info));
		// Video and the device's audio are present, local audio is not, since nothing was captured
		// on this side.
		assertTrue(info.videoExist && info.remoteAudioExist && !info.localAudioExist);
		// One-element arrays act as in/out parameters; ts starts at -1 and size starts at the
		// buffer length.
		int[] ts = { -1 }, size = { 512000 }, key = { 0 };
		byte[] buf = new byte[512000];
		assertEquals(0, reader.readNextVideo(h, ts, buf, 0, size, key));
		// the recording starts on a key frame: 12-byte time header, 28-byte video header, H.264 with SPS
		assertEquals(0, ts[0]);
		assertEquals(1, key[0]);
		// The width is read as a short at offset 12, the start of the video header, right after
		// the time header.
		assertEquals(picture.getWidth(), util.FileUtils.readShort(buf, 12, true));
		// 12 + 28 = 40 skips both headers; the byte checked is 4 bytes into the H.264 data.
		assertEquals(0x67, buf[12 + 28 + 4]);
		reader.reader_close(h);
		assertTrue(file.delete());
	}
}
