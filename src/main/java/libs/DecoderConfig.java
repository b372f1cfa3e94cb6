/*
 * Carries the dimensions a NativeDecoder opens with, defaulting to the 720x576 limit Decoder
 * checks against.
 */
package libs;

public class DecoderConfig
{
  public int width = 720;
  public int height = 576;

  final NativeDecoder decoder;
  public DecoderConfig(NativeDecoder decoder){
	this.decoder = decoder;
  }
}
