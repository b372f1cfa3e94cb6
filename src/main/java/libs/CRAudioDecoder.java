/*
 * Wraps a native audio decoder reached through the single entry point callMethod, which takes an
 * operation name, a one-slot result array and the arguments. create stores the handle the native
 * side returns, decode passes that handle along with the buffers, and close releases it and resets
 * it to 0.
 */
package libs;

public class CRAudioDecoder{
  private static native void callMethod(String name,Object[] result,Object ...params);

  public CRAudioDecoder(){
    ;
  }

  public int decode(byte[] inData ,int inOffset,int inLen,short[] outData,int outOffset,int[] retData){
    // The slot is preset to Integer 0, so the cast below still succeeds if the native side leaves
    // it unchanged.
    Object[] ret = new Object[]{0};
    callMethod("decode",ret,handle,inData,inOffset,inLen,outData,outOffset,retData);

    return (Integer)ret[0];
  }

  public void create(){
    Object[] ret = new Object[]{0};
    callMethod("create",ret);

    handle = (Integer)ret[0];
  }

  public void close(){
    callMethod("close",null,handle);
    handle = 0;
  }

  static{
    System.loadLibrary("AudioDecoder");
  }

  private int handle;
}
