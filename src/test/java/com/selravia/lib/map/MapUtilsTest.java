/*
 * Tests the static helpers of MapUtils without any UI: parseRecords reads a GPS frame into the
 * device's samples, and the text helpers turn a direction or status into localized strings from
 * the app's resources.
 */
package com.selravia.lib.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import app.device.GpsDevice;
import gps.Sample;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapUtilsTest {
	/** Records after a 24-byte header, all kept by the device, the last one returned; none gives null. */
	@Test
	public void parsesEveryRecordAndReturnsTheLast() {
		// A frame with a 24-byte header is followed by two 36-byte records; the record count is a
		// little-endian short at offset 20.
		ByteBuffer frame = ByteBuffer.allocate(24 + 2 * 36).order(ByteOrder.LITTLE_ENDIAN);
		frame.position(20);
		frame.putShort((short) 2).putShort((short) 0);
		for (int i = 1; i <= 2; i++) {
			// For record i the first float is the longitude and the second the latitude, the fifth
			// is the direction and the int is the time, so record 2 gives 122, 32, 180 and 2000 as
			// asserted below; the status byte is i and the satellite short is 7.
			frame.putFloat(120 + i).putFloat(30 + i).putFloat(5).putFloat(40 + i).putFloat(90 * i).putInt(1000 * i);
			frame.putShort((short) 0).put((byte) i).put((byte) 0).putShort((short) 7).putShort((short) 0).putInt(0);
		}
		GpsDevice gps = new GpsDevice();
		Sample last = MapUtils.parseRecords(gps, frame);
		assertEquals(2, gps.getSamples().size());
		assertEquals(122f, last.lng, 0);
		assertEquals(32f, last.lat, 0);
		assertEquals(180f, last.direction, 0);
		assertEquals(2000, last.time);
		assertEquals(2, last.status);
		assertEquals(7, last.satellites);
		assertEquals(gps, last.device);

		// clear() only resets position and limit, so the two old records are still in the buffer;
		// null has to come from the count of 0 written at offset 20.
		frame.clear().position(20);
		frame.putShort((short) 0);
		assertNull(MapUtils.parseRecords(gps, frame));
	}

	/** The eight 45° sectors and their edges; outside 0..360 and unknown status codes give "Unknown". */
	@Test
	public void directionAndStatusTexts() {
		Context c = RuntimeEnvironment.getApplication();
		// The sector edges sit at 22.5° steps around North: 23 is just past 22.5 and so reads
		// Northeast, while 338 is past 337.5 and wraps back to North, as 360 does.
		assertEquals("North 0°", MapUtils.getDirectionText(c, 0));
		assertEquals("Northeast 23°", MapUtils.getDirectionText(c, 23));
		assertEquals("Southwest 241°", MapUtils.getDirectionText(c, 241));
		assertEquals("North 338°", MapUtils.getDirectionText(c, 338));
		assertEquals("North 360°", MapUtils.getDirectionText(c, 360));
		assertEquals("Unknown", MapUtils.getDirectionText(c, 361));
		assertEquals("Unknown", MapUtils.getDirectionText(c, -1));
		// Status code 4 still has a text, while 5 falls outside the known codes and reads Unknown.
		assertEquals("Out of service hours", MapUtils.getStatusText(c, (byte) 4));
		assertEquals("Unknown", MapUtils.getStatusText(c, (byte) 5));
	}
}
