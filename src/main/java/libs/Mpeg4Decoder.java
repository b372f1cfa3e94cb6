/*
 * MPEG-4 decoder using a native handle. init ignores any config dimensions and opens without a
 * size. doDecode passes only the buffer range and output array, with a null parameter array. As a
 * result, the FrameParam width and height are never updated, and decodeWith reports the frame's
 * own dimensions back.
 */
package libs;

import junit.framework.Assert;

public class Mpeg4Decoder extends NativeDecoder{
  public int init(Object args){
    super.init(args);
    Assert.assertEquals(0, this.handle);

    this.handle = open();
    return handle == 0 ? -1 : 0;
  }

  public void release(){
    // If the handle is already 0, nothing is closed, so calling release twice is harmless.
    if(handle != 0) {
      close(handle);
      handle = 0;
    }
  }

  public int doDecode(Object param){
    FrameParam frameParam = (FrameParam)param;
    return decode(frameParam.buffer, frameParam.offset, frameParam.length, frameParam.rgb, null);
  }

  static
  {
    System.loadLibrary("Mpeg4Decoder");
  }

  public native int open();
  public native int close(int i);
  public native int decode(byte[] in, int offset, int len, byte[] out,int[] param);
}
