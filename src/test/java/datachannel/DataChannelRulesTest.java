/*
 * Checks the data channel against a loopback peer that answers the handshake with fixed bytes and
 * then sends whatever follows them. open builds a DataChannel on a GpsDevice aimed at that peer
 * and hands back the connect code through a one-slot array. run puts a zero reply byte before
 * packets made by packet, then polls until a nonzero code appears or about two seconds pass. The
 * shared callback appends each delivered frame's text to frames, and "end" when onReady fires; the
 * tests read and clear that list.
 */
package datachannel;

import static app.device.ControlRulesTest.serve;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import app.device.Callback;
import app.device.Device;
import app.device.GpsDevice;
import app.dispatch.ChannelBuffer;
import app.dispatch.Channel;
import app.dispatch.ConnectArgs;
import app.dispatch.DataHandler;

/** Data channel rules: handshake replies, frames joined from packets, keepalive, end of stream, bad version. */
public class DataChannelRulesTest {
	final List<String> frames = new ArrayList<>();
	final Callback callback = new Callback() {
		public boolean onReady(Device device) {
			frames.add("end");
			return true;
		}

		public void onStatus(Device device, int status) {
		}

		public int onData(Device device, ByteBuffer buffer) {
			frames.add(new String(buffer.array(), buffer.position(), buffer.remaining()));
			return 0;
		}
	};

	/** A peer that answers the handshake with the reply bytes (none: closes). */
	static int peer(byte[] reply) throws Exception {
		// An empty reply means the peer sends nothing and closes. Either way, the value returned
		// is the port to dial.
		return reply.length == 0 ? serve("127.0.0.1", 0) : serve("127.0.0.1", 0, reply);
	}

	DataChannel open(byte[] reply, int[] code) throws Exception {
		Device device = new GpsDevice();
		device.setConnection("127.0.0.1", peer(reply), "T1");
		DataChannel channel = new DataChannel(device);
		code[0] = channel.connect(callback);
		return channel;
	}

	@Test
	public void handshakeReplies() throws Exception {
		byte[][] replies = { { 1 }, { 2 }, { 3 }, {} };
		int[][] codes = { { 28775, 4117 }, { -2000, 4118 }, { -2100, 4097 }, { 28680, 4097 } }; // DataChannel, Channel
		for (int i = 0; i < replies.length; i++) {
			int[] code = new int[1];
			open(replies[i], code).close();
			assertEquals("reply " + i, codes[i][0], code[0]);
			ConnectArgs args = new ConnectArgs();
			args.address = "127.0.0.1";
			args.port = peer(replies[i]);
			args.token = "T1";
			Channel channel = new Channel("t");
			channel.setLoginInfo(args);
			assertEquals("reply " + i, codes[i][1], channel.connect());
		}
	}

	/**
	 * The header is eight big-endian bytes, the ByteBuffer default: version, command, payload
	 * length as a short, the first and last flags, then two zero bytes, followed by the payload.
	 * For example, packet(3, 0, true, false, "ab") is 03 00 00 02 01 00 00 00 61 62. The length is
	 * the string's char count, so payloads here must be single-byte text.
	 */
	static byte[] packet(int version, int command, boolean first, boolean last, String payload) {
		return ByteBuffer.allocate(8 + payload.length()).put((byte) version).put((byte) command).putShort((short) payload.length())
				.put((byte) (first ? 1 : 0)).put((byte) (last ? 1 : 0)).putShort((short) 0).put(payload.getBytes()).array();
	}

	int run(byte[]... packets) throws Exception {
		// The leading 0 is the handshake reply that lets connect return 0. The 1000-byte buffer
		// bounds the total size of the packets passed in.
		ByteBuffer wire = ByteBuffer.allocate(1000).put((byte) 0);
		for (byte[] p : packets) {
			wire.put(p);
		}
		int[] code = new int[1];
		DataChannel channel = open(Arrays.copyOf(wire.array(), wire.position()), code);
		assertEquals(0, code[0]);
		try {
			// Up to 200 polls, 10 ms apart, give the channel about two seconds to report a nonzero
			// code. If none comes, run returns 0.
			for (int i = 0; i < 200; i++) {
				if ((code[0] = channel.processEvents()) != 0) {
					return code[0];
				}
				Thread.sleep(10);
			}
			return 0;
		} finally {
			channel.close();
			// Clearing the flag keeps a later Thread.sleep or blocking call on this thread from
			// failing at once with an interrupt.
			Thread.interrupted(); // close() interrupts the thread that polled, here this one
		}
	}

	@Test
	public void packetsFramesAndEnd() throws Exception {
		// a frame in two packets around a keepalive, one in a single packet, then the zero-length end
		assertEquals(28680, run(packet(3, 0, true, false, "ab"), packet(3, 1, false, false, ""), packet(3, 0, false, true, "cd"),
				packet(3, 0, true, true, "e"), packet(3, 0, true, true, "")));
		// The two packets around the keepalive join into abcd. The zero-length last frame arrives
		// as "end" from onReady, not as data.
		assertEquals("[abcd, e, end]", frames.toString());

		// a bad version ends the channel with its error, also when a keepalive is due
		frames.clear();
		assertEquals(-1000, run(packet(4, 0, true, true, "ab")));
		assertEquals("[]", frames.toString());

		// so does a length of 0x8000 or more, which a signed short reads as negative
		byte[] tooLong = packet(3, 0, true, true, "ab");
		// The length bytes become 0x80 0x02, which is 32770 unsigned or -32766 as a signed short.
		tooLong[2] = (byte) 0x80;
		assertEquals(-1000, run(tooLong));
		assertEquals("[]", frames.toString());
	}

	/** A frame larger than the buffer the first frame sized (51200 bytes for audio) grows it on the way. */
	@Test
	public void frameBufferGrows() throws Exception {
		byte[] big = new byte[60000];
		ByteBuffer wire = ByteBuffer.allocate(80000).put((byte) 0).put(packet(3, 0, true, true, "\0\0\0\0\2"));
		// The 60000 bytes go out as 44 packets of 1392 bytes, the last carrying only 144. first is
		// set only at offset 0, and last only at offset 59856. The wire then holds 1 + 13 + 44 * 8
		// + 60000 = 60366 bytes, within the 80000 allocated.
		for (int off = 0; off < big.length; off += 1392) {
			String part = new String(big, off, Math.min(1392, big.length - off));
			wire.put(packet(3, 0, off == 0, off + 1392 >= big.length, part));
		}
		ConnectArgs args = new ConnectArgs();
		args.address = "127.0.0.1";
		args.port = peer(Arrays.copyOf(wire.array(), wire.position()));
		Channel channel = new Channel("t") {
			{
				thread = Thread.currentThread(); // as the fetchers' channels, polled on the thread that made them
			}
		};
		channel.setLoginInfo(args);
		assertEquals(0, channel.connect());
		List<Integer> sizes = new ArrayList<>();
		channel.setDataCallback(new DataHandler() {
			public ChannelBuffer allocate(Channel ch, ChannelBuffer old, int size) {
				ChannelBuffer b = new ChannelBuffer(ch, size);
				// Copying the old buffer keeps the bytes already received when a larger buffer
				// replaces it. put reads old.buffer from its position to its limit.
				if (old != null) {
					b.buffer.put(old.buffer);
				}
				return b;
			}

			public void release(Channel ch, ChannelBuffer frame) {
				// remaining() is the delivered frame's length, so sizes records 5 and then 60000.
				sizes.add(frame.buffer.remaining());
			}
		});
		for (int i = 0; i < 500 && sizes.size() < 2; i++) {
			channel.selectAndDispatch();
		}
		channel.close();
		assertEquals(Arrays.asList(5, 60000), sizes);
	}
}
