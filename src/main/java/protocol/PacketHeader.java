/*
 * Encodes and decodes the fixed 28-byte or extended 80-byte header that comes before every control
 * packet. fill stores the values in the fields and writes them, through its own big-endian array,
 * into the caller's buffer. parse reads the same layout from a buffer without moving it, and
 * isValid and isEncrypted then judge the fields just read. One instance's extended flag fixes the
 * length in both directions, so the sender and the reader must agree on it.
 */
package protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Header of a packet on the control connection (CuiClient). The same class serves the client and
 * any test server. A packet is [header][body]; the body is bodyLength bytes (the padded XML, or
 * none for a keepalive). Fields are big-endian whatever the buffer's order.
 *
 * <pre>
 * off size field
 *  0   2   magic 'C' 'R' (0x43 0x52)
 *  2   1   version, 1
 *  3   1   type: 1 message, 2 keepalive (header only)
 *  4   1   subtype: 1 request, 2 response, 3 event
 *  5   1   flags: bit 0 set = body is DES-encrypted
 *  6   1   messageType: 5 CUI, 9 scheduler, (byte) 151 route to the PU named in businessFlags
 *  7   1   0
 *  8   4   requestId (a response carries the request's id; keepalives use 0)
 * 12   4   bodyLength
 * 16  12   0
 * -- extended header only (80 bytes): --
 * 28  48   businessFlags: the PU's PUID bytes, zero-padded (all zero when there is none)
 * 76   4   0
 * </pre>
 */
public class PacketHeader {
	public static final int LENGTH = 28;
	/**
	 * This is 28 plus the 48 flag bytes plus 4 reserved bytes.
	 */
	public static final int EXTENDED_LENGTH = 80;
	public static final int FLAGS_LENGTH = 48;
	private static final short MAGIC = 0x4352;
	private static final byte VERSION = 1;

	public final boolean extended;
	public short magic;
	public byte version;
	public byte type;
	public byte subtype;
	public byte flags;
	public byte messageType;
	public int requestId;
	public int bodyLength;
	/** FLAGS_LENGTH bytes in an extended header, null otherwise. */
	public byte[] businessFlags;

	public PacketHeader(boolean extended) {
		this.extended = extended;
	}

	public int length() {
		return extended ? EXTENDED_LENGTH : LENGTH;
	}

	/**
	 * Writes the header at the buffer's position and leaves the position at the header's end.
	 * businessFlags longer than 48 bytes are cut; they are written only in an extended header.
	 */
	public void fill(ByteBuffer buf, boolean encrypted, byte type, byte subtype, int requestId, int bodyLength,
			byte messageType, byte[] businessFlags) {
		this.magic = MAGIC;
		this.version = VERSION;
		this.type = type;
		this.subtype = subtype;
		this.flags = (byte) (encrypted ? 1 : 0);
		this.messageType = messageType;
		this.requestId = requestId;
		this.bodyLength = bodyLength;
		// The header is built in a fresh wrapped array, whose default order is big-endian, so
		// buf's own order never matters; bytes 16 to 27 and 76 to 79 are never put and stay zero
		// from the allocation.
		byte[] header = new byte[length()];
		ByteBuffer out = ByteBuffer.wrap(header);
		out.putShort(magic).put(version).put(type).put(subtype).put(flags).put(messageType).put((byte) 0);
		out.putInt(requestId).putInt(bodyLength);
		if (extended) {
			this.businessFlags = new byte[FLAGS_LENGTH];
			if (businessFlags != null) {
				// Shorter flags are zero-padded and null leaves all zero; for example, the three
				// bytes of "PU1" fill bytes 28 to 30, and 31 to 75 stay zero.
				System.arraycopy(businessFlags, 0, this.businessFlags, 0, Math.min(businessFlags.length, FLAGS_LENGTH));
			}
			System.arraycopy(this.businessFlags, 0, header, LENGTH, FLAGS_LENGTH);
		}
		buf.put(header);
	}

	/**
	 * Reads a header from the buffer's position into hdr, whose extended flag gives the length.
	 * The position is restored. Returns 0, or -2200 when fewer bytes remain than the header needs.
	 */
	public static int parse(ByteBuffer buf, PacketHeader hdr) {
		// The method returns before reading, so a short buffer leaves hdr unchanged; for example,
		// 50 remaining bytes are enough for a basic header but not an extended one.
		if (buf.remaining() < hdr.length()) {
			return -2200;
		}
		// The duplicate shares the content but has its own position and order, so the caller's
		// buffer keeps both untouched.
		ByteBuffer in = buf.duplicate().order(ByteOrder.BIG_ENDIAN);
		hdr.magic = in.getShort();
		hdr.version = in.get();
		hdr.type = in.get();
		hdr.subtype = in.get();
		hdr.flags = in.get();
		hdr.messageType = in.get();
		// This skips the reserved byte at offset 7.
		in.get();
		hdr.requestId = in.getInt();
		hdr.bodyLength = in.getInt();
		if (hdr.extended) {
			hdr.businessFlags = new byte[FLAGS_LENGTH];
			// The seek jumps over the 12 reserved bytes at 16 to 27, counting from the header's
			// start rather than from offset 0.
			in.position(buf.position() + LENGTH);
			in.get(hdr.businessFlags);
		}
		return 0;
	}

	public boolean isValid() {
		// parse checks none of this itself, so a wrong magic or a negative bodyLength is caught
		// only when this is called.
		return magic == MAGIC && version == VERSION && bodyLength >= 0;
	}

	public boolean isEncrypted() {
		// Only bit 0 counts; any other bits of flags are ignored.
		return (flags & 1) != 0;
	}
}
