/*
 * Mirrors the audio decoder wrapper in the other direction. create(encoderType) obtains a native
 * handle, encode turns short samples into bytes and returns the count taken from objs[0], and
 * close releases the handle and resets it to 0.
 */
package libs;

public class CRAudioEncoder{
  private static native void callMethod(String name,Object[] ret,Object ... params);

  public CRAudioEncoder(){
    ;
  }

  public int encode(short[] inData,int inOffset,int inLen,byte[] outData,int outOffset,int[] ret){
    Object objs[] = new Object[]{0};
    // The int[] ret is passed through to native code, which is the only way it can report extra
    // values to the caller.
    callMethod("encode",objs,handle,inData,inOffset,inLen,outData,outOffset,ret);

    return (Integer)objs[0];
  }

  public void close(){
    callMethod("close",null,handle);
    handle = 0;
  }

  /**
   * Must be called with the encoder type before encode; until then handle is 0.
   */
  public void create(int encoderType){
    Object objs[] = new Object[]{0};
    callMethod("create",objs,encoderType);
    handle = (Integer)objs[0];
  }

  static{
    System.loadLibrary("AudioEncoder");
  }

  private int handle;
}
