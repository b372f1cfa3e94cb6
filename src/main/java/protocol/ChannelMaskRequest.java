/*
 * Sends a channel bit mask instead of a single channel number in an otherwise identical request.
 */
package protocol;

/**
 * ReqData of a snapshot-list query (CTL_SG_TransparenceCom, command 65572): the bytes of
 * RequestData with channelMask in place of the channel.
 */
public class ChannelMaskRequest extends RequestData {
	public int channelMask;

	public byte[] toBytes() {
		// The int mask goes straight into the int slot, so it is never narrowed to the byte
		// channel field.
		return toBytes(channelMask);
	}
}
