/*
 * Holds five int values and serializes them into a fixed 24-byte record through
 * FileUtils.intToBytes.
 */
package app.device;

import util.FileUtils;

public class ChannelInfo {
	public int x;
	public int y;
	public int z;
	public int w;
	public int h;
	char[] chars = new char[3];

	public byte[] toBytes() {
		// Each value takes four bytes, from x at offset 0 up to h at offset 16, and bytes 20 to 23
		// stay zero.
		byte[] bytes = new byte[20 + 4];
		System.arraycopy(FileUtils.intToBytes(x, false), 0, bytes, 0, 4);
		System.arraycopy(FileUtils.intToBytes(y, false), 0, bytes, 4, 4);
		System.arraycopy(FileUtils.intToBytes(z, false), 0, bytes, 8, 4);
		System.arraycopy(FileUtils.intToBytes(w, false), 0, bytes, 12, 4);
		System.arraycopy(FileUtils.intToBytes(h, false), 0, bytes, 16, 4);
		return bytes;
	}
}
