package app.device;

import java.io.Serializable;

public class MediaTarget implements Serializable {
	public long size;
	public int index;
	public int flags = 0;
	public int width;
	public int height;
	public String first, second, third;
	public String name;
	public String beginTime;
	public String endTime;
	public String type;
	public String format;
	public String version;
	public String url;
	public String extra;
	public String extra2;
	public String startTime;
	/**
	 * Transient, so it is null after deserialization.
	 */
	transient public SgTarget owner;

	/**
	 * Both times must be decimal ints; "100" to "160" gives 60. A null or non-numeric value
	 * throws.
	 */
	public int duration() {
		int d1 = Integer.parseInt(this.beginTime);
		return Integer.parseInt(this.endTime) - d1;
	}

	public long startMillis() {
		// Parsed as an int, so the value must fit the int range.
		return Integer.parseInt(this.startTime);
	}

	@Override
	public String toString() {
		return this.name;
	}
}
