/*
 * Base for handle-based native decoders that can be reopened at a given frame size.
 */
package libs;

public abstract class NativeDecoder extends Decoder {
	protected int handle;

	public int openWithSize(int width, int height) {
		// Releasing first satisfies the subclasses' init assertion that the handle is 0.
		release();

		DecoderConfig config = new DecoderConfig(this);
		config.width = width;
		config.height = height;

		return init(config);
	}
}
