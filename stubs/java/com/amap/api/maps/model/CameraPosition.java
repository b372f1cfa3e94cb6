// Stand-in for the e-map SDK's CameraPosition (not the real SDK): map centre and zoom level.
package com.amap.api.maps.model;

/**
 * No tilt or bearing is held, unlike the SDK's CameraPosition.
 */
public class CameraPosition {
	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
