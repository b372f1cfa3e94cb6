/*
 * Holds one GPS record as plain public fields, plus the GpsDevice it came from, which attachTo
 * sets.
 */
package gps;

import app.device.GpsDevice;

/**
 * One GPS record of a GpsDevice's stream (see MapUtils.parseRecords).
 */
public class Sample {
	public float lng;
	public float lat;
	public float altitude;
	public float speed;
	/** Degrees. */
	public float direction;
	/** Seconds. */
	public int time;
	public byte status;
	public byte alarm;
	public short satellites;
	public short flags;
	/** The device the sample belongs to. */
	public GpsDevice device;

	/**
	 * Only the reference is stored; the fields above are left as they are.
	 */
	public void attachTo(GpsDevice device) {
		this.device = device;
	}
}
