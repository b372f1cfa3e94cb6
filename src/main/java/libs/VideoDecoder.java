/*
 * Decoder backed by two native libraries. init performs global initialization and then creates a
 * handle. release closes the handle and then terminates the global state, so each init/release
 * pair brackets that global state. doDecode hands the whole DecodeParam to native code, which is
 * expected to fill imgWidth and imgHeight.
 */
package libs;

import junit.framework.Assert;

public class VideoDecoder extends Decoder {
	private native void gloable_init();

	private native void gloable_terminate();

	private native int create();

	private native int decode(int videoDecHandle, int[] lastKeyFrmBufLen,
			DecodeParam param);

	private native void close(int handle);

	private int handle;

	@Override
	public int init(Object param) {
		// init does not call super.init. decodeWith's VideoDecoder branch never reads
		// needsSizeCheck, so this has no effect there.
		Assert.assertEquals(0, handle);

		gloable_init();
		handle = create();

		return handle == 0 ? -1 : 0;
	}

	@Override
	public void release() {
		// release requires a successful init; calling it a second time fails this assertion.
		Assert.assertTrue(handle != 0);

		close(handle);
		handle = 0;
		gloable_terminate();
	}

	@Override
	public int doDecode(Object param) {
		DecodeParam dp = (DecodeParam) param;
		// A fresh one-element array holding 2 is built on each call, so anything native code
		// writes into it is discarded.
		return decode(handle, new int[] { 2 }, dp);
	}

	public class DecodeParam
	{
		public byte[] buffer;
		public int offset;
		public int length;
		public int keyFrm;
		public int imgFmt;
		public byte[] imgRGB;
		public int imgWidth;
		public int imgHeight;

		public DecodeParam() {
			// Each new DecodeParam starts with imgFmt set to 1.
			imgFmt = 1;
		}
	}

	static {
		System.loadLibrary("cr_vdec");
		System.loadLibrary("mc");
	}
}
