// Stand-in for the share SDK's UMImage (not the real SDK): an image to share.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage {
	/**
	 * The bitmap is ignored, so nothing of the image is kept.
	 */
	public UMImage(Context context, Bitmap bitmap) {
	}
}
