/*
 * Receives raw buffers from a channel in release, counts their bytes and moves the owning
 * StreamFetcher from waiting for video to normal play. StreamFetcher and PullFetcher hand this
 * type to the channel with setDataCallback, so its data arrives through release rather than
 * onData.
 */
package app.device;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.dispatch.ChannelBuffer;
import app.dispatch.Channel;
import app.dispatch.DataHandler;
import app.dispatch.BaseChannel;

public abstract class FetchCallback extends PacketHandler implements DataHandler {
	final StreamFetcher fetcher;

	public FetchCallback(StreamFetcher fetcher) {
		super(fetcher);
		this.fetcher = fetcher;
	}

	@Override
	public int onData(BaseChannel channel, ByteBuffer packet) {
		// This handler takes raw buffers through release, not packets.
		throw new RuntimeException();
	}

	@Override
	public void release(Channel channel, ChannelBuffer buffer) {
		if (buffer == null)
			return;
		ByteBuffer bb = buffer.buffer;
		bb.order(ByteOrder.LITTLE_ENDIAN);
		// Counted before any state check, so every non-null buffer adds its unread bytes.
		fetcher.bytesReceived += bb.remaining();
		if (fetcher.state == StreamFetcher.STATE_WAIT_FIRST_VIDEO) {
			// Header fields are read by absolute index from position, which leaves position
			// unchanged for later readers.
			int pos = bb.position();
			if (fetcher.device instanceof VideoChannel) {
				// Tag and index sit at offsets 20 and 22 here, not 12 and 14 as in PacketHandler's
				// packets.
				short tag = bb.getShort(pos + 20);
				short index = bb.getShort(pos + 22);
				((VideoChannel) fetcher.device).setPosition(tag, index);
			}

			if (1 == bb.get(pos + 16)) {// 主帧
				fetcher.setState(StreamFetcher.STATE_NORMAL_PLAY);
			} else {
				fetcher.setState(StreamFetcher.STATE_WAIT_MAIN_VIDEO);
			}
		} else if (fetcher.state == StreamFetcher.STATE_WAIT_MAIN_VIDEO && 1 == bb.get(bb.position() + 16)) {
			fetcher.setState(StreamFetcher.STATE_NORMAL_PLAY);
		}
	}

}
