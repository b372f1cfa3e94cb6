/*
 * Turns a record-list query's fields into the fixed byte layout of ChannelInfo.
 */
package protocol;

import app.device.ChannelInfo;

/**
 * ReqData of a recording-list query (CTL_SG_TransparenceCom, command 65556). The bytes are those
 * of ChannelInfo: big-endian ints command, channel, begin, end, flags, then 4 zero bytes (24).
 */
public class RequestData {
	public int command;
	public byte channel;
	public int begin;
	public int end;
	public int flags;

	public byte[] toBytes() {
		return toBytes(channel);
	}

	/**
	 * The channel parameter is an int so that a subclass can pass a value wider than the byte
	 * field.
	 */
	protected byte[] toBytes(int channel) {
		ChannelInfo info = new ChannelInfo();
		info.x = command;
		info.y = channel;
		info.z = begin;
		info.w = end;
		info.h = flags;
		return info.toBytes();
	}
}
