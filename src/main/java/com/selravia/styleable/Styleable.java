/*
 * Index constants locate an attribute inside the matching int[] of R.attr ids. For example,
 * seekbar_preference_min = 1 selects R.attr.min from seekbar_preference. Every other index is 0
 * because its array holds one id.
 */
package com.selravia.styleable;

import com.selravia.android.fuxin.babyonline.R;

public final class Styleable {

  public static final int IconPreference_pref_icon = 0;

  public static final int MCURenderSurfaceView_video_background = 0;

  public static final int dependable_list_preference_dependence = 0;

  public static final int seekbar_preference_max = 0;

  public static final int seekbar_preference_min = 1;

  public static final int[] IconPreference = {
    R.attr.pref_icon
  };

  public static final int[] MCURenderSurfaceView = {
    R.attr.video_background
  };

  public static final int[] dependable_list_preference = {
    R.attr.dependence
  };

  public static final int[] seekbar_preference = {
    R.attr.max, R.attr.min
  };
}
