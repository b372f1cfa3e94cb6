// Stand-in for the e-map SDK's BitmapDescriptor (not the real SDK): names a drawable resource.
package com.amap.api.maps.model;

public class BitmapDescriptor {
	private final int resId;

	BitmapDescriptor(int resId) {
		this.resId = resId;
	}

	/** Used by the stand-in map to draw the marker. */
	public int getResId() {
		return resId;
	}
}
