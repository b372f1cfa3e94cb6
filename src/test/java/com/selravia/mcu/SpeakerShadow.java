/*
 * Replaces AudioTrack's short-array write so tests can measure playback as a running total of
 * samples written, shared by every track.
 */
package com.selravia.mcu;

import android.media.AudioTrack;

import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/** Host part for tests: counts the 16-bit samples the app writes to an AudioTrack (Robolectric drops them unseen). */
@Implements(AudioTrack.class)
public class SpeakerShadow extends ShadowAudioTrack {
	/**
	 * Not reset here, so callers read a baseline before acting and compare against it.
	 */
	static final AtomicLong samples = new AtomicLong();

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
		samples.addAndGet(size);
		return size;
	}
}
