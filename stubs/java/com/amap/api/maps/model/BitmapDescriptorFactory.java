// Stand-in for the e-map SDK's BitmapDescriptorFactory (not the real SDK).
package com.amap.api.maps.model;

public class BitmapDescriptorFactory {
	public static BitmapDescriptor fromResource(int resId) {
		// Only the id is kept here, while the SDK decodes the resource into a bitmap.
		return new BitmapDescriptor(resId);
	}
}
