package protocol;

import app.device.ChannelInfo;

/**
 * ReqData of a snapshot-list query (CTL_SG_TransparenceCom, command 65572). The bytes are those
 * of ChannelInfo: big-endian ints command, channelMask, begin, end, flags, then 4 zero bytes (24).
 */
public class ChannelMaskRequest {
	public int command;
	public int channelMask;
	public int begin;
	public int end;
	public int flags;

	public byte[] toBytes() {
		ChannelInfo info = new ChannelInfo();
		info.x = command;
		info.y = channelMask;
		info.z = begin;
		info.w = end;
		info.h = flags;
		return info.toBytes();
	}
}
