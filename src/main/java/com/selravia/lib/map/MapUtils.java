/*
 * Static map helpers that share no state. They decode a little-endian binary record block into
 * Sample objects attached to a GPS device, turn status codes and headings into localized text, and
 * shift a point by offsets from LngLatOffset.
 */
package com.selravia.lib.map;

import android.content.Context;

import app.device.GpsDevice;

import gps.Sample;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import libs.LngLatOffset;

public class MapUtils {
    /**
     * Reads a 16-bit record count at byte 20, skips 2 bytes, then decodes 36-byte records starting
     * at byte 24: five floats, a time int, 2 skipped bytes, status and alarm bytes, satellites and
     * flags shorts, and 4 more skipped bytes. Record i therefore starts at 24 + 36*i, so record 2
     * starts at byte 96. Returns the last sample, or null when no record is read. This changes the
     * buffer's byte order and position.
     */
    public static Sample parseRecords(GpsDevice mobile, ByteBuffer buff) {
        buff.order(ByteOrder.LITTLE_ENDIAN);
        Sample sample = null;
        ((Buffer) buff).position(20);
        // The read is signed, so a stored count above 32767 comes out negative and the loop then
        // decodes nothing.
        int count = buff.getShort();
        buff.getShort();
        for (int i = 0; i < count; i++) {
            sample = new Sample();
            sample.lng = buff.getFloat();
            sample.lat = buff.getFloat();
            sample.altitude = buff.getFloat();
            sample.speed = buff.getFloat();
            sample.direction = buff.getFloat();
            sample.time = buff.getInt();
            buff.getShort();
            sample.status = buff.get();
            sample.alarm = buff.get();
            sample.satellites = buff.getShort();
            sample.flags = buff.getShort();
            buff.getInt();
            sample.attachTo(mobile);
            mobile.addSample(sample);
        }
        return sample;
    }

    /**
     * Codes 0 to 4 each have their own string. Any other byte, negatives included, yields the
     * unknown string.
     */
    public static String getStatusText(Context context, byte status) {
        String text = context.getString(R.string._stt_unknow);
        switch (status) {
            case 0:
                return context.getString(R.string._stt_normal);
            case 1:
                return context.getString(R.string._stt_overspeed);
            case 2:
                return context.getString(R.string._stt_overline);
            case 3:
                return context.getString(R.string._stt_emergency);
            case 4:
                return context.getString(R.string._stt_unavailable_time);
            default:
                return text;
        }
    }

    /**
     * Picks one of eight 45-degree sectors centred on the compass points. For example, 100 lies in
     * [67.5, 112.5) and gives east, while 350 and 360 both give north. Values below 0 or above 360
     * keep the unknown text. The chosen string is then used as a format pattern with the direction
     * as its argument.
     */
    public static String getDirectionText(Context context, int direction) {
        String text = context.getString(R.string._dir_unknow);
        if (direction >= 0.0f && direction < 22.5f || direction >= 337.5f && direction <= 360.0f) {
            text = context.getString(R.string._dir_north);
        } else if (direction >= 22.5f && direction < 67.5f) {
            text = context.getString(R.string._dir_ne);
        } else if (direction >= 67.5f && direction < 112.5f) {
            text = context.getString(R.string._dir_east);
        } else if (direction >= 112.5f && direction < 157.5f) {
            text = context.getString(R.string._dir_se);
        } else if (direction >= 157.5f && direction < 202.5f) {
            text = context.getString(R.string._dir_south);
        } else if (direction >= 202.5f && direction < 247.5f) {
            text = context.getString(R.string._dir_sw);
        } else if (direction >= 247.5f && direction < 292.5f) {
            text = context.getString(R.string._dir_west);
        } else if (direction >= 292.5f && direction < 337.5f) {
            text = context.getString(R.string._dir_nw);
        }
        return String.format(text, direction);
    }

    /**
     * Modifies the given point in place; nothing is returned.
     */
    static void applyOffset(LngLatPoint latLng) {
        // getOffset fills the array in place with the offsets to add
        float[] coors = {latLng.lng, latLng.lat};
        LngLatOffset.getOffset(coors);
        latLng.lng += coors[0];
        latLng.lat += coors[1];
    }
}
