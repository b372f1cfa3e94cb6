/*
 * Holds plain public fields that carry the inputs and results of one native frame decode between
 * Java and the decoder.
 */
package libs;

/**
 * In and out values of one native decode call: the encoded input range, the RGB output buffer and
 * its capacity, a flag, and the picture size.
 */
public class FrameParam
{
	public byte[] buffer;
	public byte[] rgb;
	public int offset;
	public int length;
	public int flag;
	public int rgbLength;
	public int width;
	public int height;

	public FrameParam(NativeDecoder decoder){
	}
}
