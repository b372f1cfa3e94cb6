/*
 * Abstract base for video frame decoders. decodeFrame routes through decodeWith, which fills the
 * parameter object each subclass expects. A VideoDecoder gets a DecodeParam. Any other decoder
 * gets a FrameParam, possibly after being reopened for large frames. needsSizeCheck is set by init
 * and cleared after the first native decode, so the size check runs once per init.
 */
package libs;

import app.dispatch.EncodedFrame;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import junit.framework.Assert;

public abstract class Decoder {
	private boolean needsSizeCheck;

	{
		needsSizeCheck = true;
	}

	protected static int decodeWith(Decoder decoder, EncodedFrame frame,
			byte[] pixels, int[] wh) {
		if (decoder instanceof VideoDecoder) {
			VideoDecoder aDecoder = (VideoDecoder) decoder;
			VideoDecoder.DecodeParam param = aDecoder.new DecodeParam();
			param.buffer = frame.data;
			param.offset = frame.offset;
			param.length = frame.length;
			param.keyFrm = frame.keyFrameFlag;
			param.imgRGB = pixels;

			int ret = aDecoder.doDecode(param);

			// wh is written only on a 0 return; on failure the caller's array is left as it was.
			if (ret == 0) {
				wh[0] = param.imgWidth;
				wh[1] = param.imgHeight;
			}

			return ret;
		}

		int ret = 0;
		NativeDecoder nativeDecoder = (NativeDecoder) decoder;
		Assert.assertTrue(decoder instanceof NativeDecoder);

		// reopen the native decoder once for frames above the default 720x576
		if (decoder.needsSizeCheck && (frame.width > 720 || frame.height > 576)) {
			ret = nativeDecoder.openWithSize(frame.width, frame.height);
			if (ret != 0) {
				// needsSizeCheck is still true here, so the next frame retries the reopen.
				return -3;
			}
		}

		// This is cleared even when no reopen was needed. For example, if the first frame is
		// 640x480, a later 1280x720 frame is not reopened unless init runs again. openWithSize
		// calls init, which sets the flag back to true, so it must be cleared after that call.
		decoder.needsSizeCheck = false;

		FrameParam param = new FrameParam(nativeDecoder);

		param.buffer = frame.data;
		param.offset = frame.offset;
		param.length = frame.length;
		param.rgb = pixels;
		param.flag = 0;
		param.rgbLength = pixels.length;
		param.width = frame.width;
		param.height = frame.height;

		ret = nativeDecoder.doDecode(param);

		if (ret == 0) {
			wh[0] = param.width;
			wh[1] = param.height;
		}

		return ret;
	}

	public int init(Object args) {
		needsSizeCheck = true;
		return 0;
	}

	abstract public void release();

	abstract public int doDecode(Object param);

	public static Decoder createFromSettings(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		int flag = preferences
				.getInt("key_ffmpeg_decode_status", 0);
		
		// A stored value of 1 selects VideoDecoder. Any other value, including the default 0 for a
		// missing key, gives H264Decoder. The result is not initialized, so callers must call init
		// before decoding.
		return flag == 1 ?new VideoDecoder():new H264Decoder();
	}

	public int decodeFrame(EncodedFrame frame, byte[] pixels, int[] wh) {
		return decodeWith(this, frame, pixels, wh);
	}
}
