/*
 * H.264 decoder driven through native open, decode and close calls using an int handle. init opens
 * the decoder at the config size, or at the defaults when args is null. doDecode marshals the
 * FrameParam fields into a six-slot int array and copies them back.
 */
package libs;

import junit.framework.Assert;

public class H264Decoder extends NativeDecoder {
	private native int open(int width, int height);

	private native void close(int handle);

	private native int decode(int handle, byte[] inBuffer, byte[] outRGB,
			int[] params);

	/**
	 * Slot order is offset, length, flag, rgbLength, width, height. The same array is reused by
	 * every doDecode call on this instance.
	 */
	private final int[] params = new int[6];

	@Override
	public int init(Object args) {
		super.init(args);
		// The decoder must be released before it is initialized again. openWithSize meets this by
		// calling release first.
		Assert.assertEquals(0, handle);

		DecoderConfig config = args == null ? new DecoderConfig(this)
				: (DecoderConfig) args;

		handle = open(config.width, config.height);

		// A zero handle means open failed, which is reported as -1.
		return handle == 0 ? -1 : 0;
	}

	@Override
	public void release() {
		if (handle != 0) {
			close(handle);
			handle = 0;
		}
	}

	@Override
	public int doDecode(Object param) {
		FrameParam fp = (FrameParam) param;
		params[0] = fp.offset;
		params[1] = fp.length;
		params[2] = fp.flag;
		params[3] = fp.rgbLength;
		params[4] = fp.width;
		params[5] = fp.height;

		int ret = decode(handle, fp.buffer, fp.rgb, params);

		// Fields are copied back only on success, so the caller sees the decoded width and height.
		if (ret == 0) {
			fp.offset = params[0];
			fp.length = params[1];
			fp.flag = params[2];
			fp.rgbLength = params[3];
			fp.width = params[4];
			fp.height = params[5];
		}

		return ret;
	}

	static {
		System.loadLibrary("h264Decoder");
	}
}
