/*
 * Serializable record of a media item, with its time range, size and owning SgTarget; numeric
 * values are kept as strings and parsed on demand.
 */
package app.device;

import java.io.Serializable;

public class MediaTarget implements Serializable {
	public long firstTimestamp;
	public int storageIndex;
	public int startOffset = 0;
	public int resIdx;
	public int noInSecond;
	public String length, videoFlag, audioFlag;
	public String name;
	public String beginTime;
	public String endTime;
	public String type;
	public String puid;
	public String resType;
	public String url;
	public String storagePuid;
	public String storageType;
	public String size;
	transient public SgTarget owner;

	/**
	 * For example, beginTime "100" and endTime "160" give 60; non-numeric text throws
	 * NumberFormatException.
	 */
	public int duration() {
		int d1 = Integer.parseInt(this.beginTime);
		return Integer.parseInt(this.endTime) - d1;
	}

	public long getSize() {
		return Integer.parseInt(this.size);
	}

	@Override
	public String toString() {
		return this.name;
	}
}
