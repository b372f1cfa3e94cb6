/*
 * Runs the soft-decoder probe of MCUApplication under a shadow that reports an ARMv7 CPU, then
 * decodes the raw frame that ships with the app. The shadow replaces DeviceUtils.readCpuInfo for
 * this whole class. onCreate is called again after the preferences are changed, because
 * Robolectric already ran it once with the setting off. The probe's stored verdict is what makes
 * Decoder.createFromSettings choose VideoDecoder.
 */
package com.selravia.mcu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.selravia.android.fuxin.babyonline.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import app.dispatch.EncodedFrame;
import libs.Decoder;
import libs.VideoDecoder;

/** The start-up probe of the soft decoder, which runs only on an ARMv7 phone with the soft-decoder setting on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DecoderProbeTest.ArmCpu.class)
public class DecoderProbeTest {
	/** This host's /proc/cpuinfo names no ARMv7; a phone's does. */
	@Implements(android.codec.DeviceUtils.class)
	public static class ArmCpu {
		@Implementation
		protected static String readCpuInfo() {
			// Only the processor line is returned, and that is all the probe needs to treat the
			// host as ARMv7.
			return "Processor\t: ARMv7 Processor rev 10 (v7l)";
		}
	}

	@Test
	public void softDecoderSettingProbesTheDecoderWithTheShippedFrame() throws Exception {
		MCUApplication app = (MCUApplication) RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The old status is removed so that the value read afterwards can only come from this
		// probe run.
		prefs.edit().putBoolean("key_use_soft_decoder", true).remove("key_ffmpeg_decode_status").commit();
		app.onCreate();
		// A status of 1 is the probe's pass, as opposed to the 0 that AppStartTest sees when no
		// probe runs.
		assertEquals(1, prefs.getInt("key_ffmpeg_decode_status", -1));

		// the probe's verdict picks the soft decoder, which turns the shipped frame into a picture
		Decoder decoder = Decoder.createFromSettings(app);
		assertTrue(decoder instanceof VideoDecoder);
		assertEquals(0, decoder.init(null));
		byte[] file = app.getResources().openRawResource(R.raw.data).readAllBytes();
		// The first 4 + 20 bytes of the raw file are skipped, so only the rest is passed in as the
		// frame data.
		EncodedFrame frame = new EncodedFrame((byte) 1, file, 4 + 20, file.length - 4 - 20, (byte) 1, 0);
		int[] size = new int[2];
		assertEquals(0, decoder.decodeFrame(frame, new byte[202752], size));
		// A return of 0 together with the reported 176 by 144 size shows that a picture was
		// decoded, not just accepted.
		assertArrayEquals(new int[] { 176, 144 }, size);
	}
}
