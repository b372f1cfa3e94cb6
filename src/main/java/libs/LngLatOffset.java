/*
 * Exposes one native routine, getOffset, which takes a longitude/latitude float array; because it
 * returns void, it can only report results through that array.
 */
package libs;

public class LngLatOffset{
  public LngLatOffset(){
    super();
  }

  public static final native void getOffset(float[] lngLat);
  static
  {
    System.loadLibrary("LngLatOffset");
  }
}
