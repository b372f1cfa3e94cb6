/*
 * Handles decoded packets in onData and moves the shared StreamFetcher from waiting for video to
 * normal play once a key frame arrives. FetchCallback replaces this path with a buffer-based one.
 */
package app.device;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.dispatch.BaseChannel;
import app.dispatch.Receiver;

/**
 * Receiver that handles only onData; the other callbacks throw.
 */
public abstract class PacketHandler implements Receiver {
	final StreamFetcher fetcher;

	public PacketHandler(StreamFetcher fetcher) {
		this.fetcher = fetcher;
	}

	@Override
	public int onStatus(BaseChannel channel, int retCode) {
		throw new RuntimeException();
	}

	@Override
	public int onData(BaseChannel channel, ByteBuffer packet) {
		// An empty packet is ignored and returns 0 without touching the state.
		if (packet.capacity() == 0)
			return 0;

		if (fetcher.state == StreamFetcher.STATE_WAIT_FIRST_VIDEO) {
			if (fetcher.device instanceof VideoChannel) {
				packet.order(ByteOrder.LITTLE_ENDIAN);
				int pos = packet.position();
				// Tag and index sit at offsets 12 and 14 from position and are read little-endian.
				short tag = packet.getShort(pos + 12);
				short index = packet.getShort(pos + 14);
				((VideoChannel) fetcher.device).setPosition(tag, index);
			}

			// get(16) is an absolute index and is not offset by position, unlike the tag reads
			// above.
			if (1 == packet.get(16)) {// 主帧
				fetcher.setState(StreamFetcher.STATE_NORMAL_PLAY);
			} else {
				fetcher.setState(StreamFetcher.STATE_WAIT_MAIN_VIDEO);
			}
		} else if (fetcher.state == StreamFetcher.STATE_WAIT_MAIN_VIDEO && 1 == packet.get(16)) {
			fetcher.setState(StreamFetcher.STATE_NORMAL_PLAY);
		}

		return 0;
	}

	@Override
	public void onFinished(BaseChannel channel, int err) {
		throw new RuntimeException();
	}
}
