package libs;

public class LngLatOffset{
  public LngLatOffset(){
    super();
  }

  /**
   * Returns nothing, so any result must come back through the passed array.
   */
  public static final native void getOffset(float[] arg0);
  static
  {
    System.loadLibrary("LngLatOffset");
  }
}
