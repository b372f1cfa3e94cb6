/*
 * Describes a received packet as a slice of a shared byte array rather than a copy.
 */
package protocol;

/**
 * A received control packet: data[offset, offset + length). A response includes its header.
 */
public class Packet {
	public byte[] data;
	public int offset;
	public int length;

	public Packet() {
	}
}
