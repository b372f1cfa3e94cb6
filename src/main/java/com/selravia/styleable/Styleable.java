package com.selravia.styleable;

public final class Styleable {

  /**
   * Index 0 into the single-entry IconPreference array below.
   */
  public static final int IconPreference_pref_icon = 0;

  public static final int MCURenderSurfaceView_video_background = 0;

  public static final int dependable_list_preference_dependence = 0;

  public static final int seekbar_preference_max = 0;

  public static final int seekbar_preference_min = 1;

  public static final int[] IconPreference = {
    2130771972
  };

  public static final int[] MCURenderSurfaceView = {
    2130771968
  };

  public static final int[] dependable_list_preference = {
    2130771971
  };

  /**
   * seekbar_preference_max reads entry 0 and seekbar_preference_min reads entry 1, so keep this
   * order.
   */
  public static final int[] seekbar_preference = {
    2130771969, 2130771970
  };
}
