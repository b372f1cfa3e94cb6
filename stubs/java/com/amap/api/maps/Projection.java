// Stand-in for the e-map SDK's Projection (not the real SDK): plain Web-Mercator between the
// camera of one AMap and the pixels of its MapView (256 pixels span the world at zoom 0).
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.VisibleRegion;

public class Projection {
	private final AMap map;

	Projection(AMap map) {
		this.map = map;
	}

	private double scale() {
		return 256 * Math.pow(2, map.zoom);
	}

	private static double worldX(double lng, double scale) {
		return (lng + 180) / 360 * scale;
	}

	private static double worldY(double lat, double scale) {
		double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, lat))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * scale;
	}

	/**
	 * Unlike the SDK's projection, this stub uses only zoom and centre and ignores the camera's
	 * bearing and tilt, so points on a rotated or tilted map land elsewhere.
	 */
	public Point toScreenLocation(LatLng latlng) {
		double scale = scale();
		double x = worldX(latlng.longitude, scale) - worldX(map.target.longitude, scale) + map.view.getWidth() / 2.0;
		double y = worldY(latlng.latitude, scale) - worldY(map.target.latitude, scale) + map.view.getHeight() / 2.0;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	LatLng fromScreen(double x, double y) {
		double scale = scale();
		double wx = worldX(map.target.longitude, scale) + x - map.view.getWidth() / 2.0;
		double wy = worldY(map.target.latitude, scale) + y - map.view.getHeight() / 2.0;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / scale))));
		return new LatLng(lat, wx / scale * 360 - 180);
	}

	public VisibleRegion getVisibleRegion() {
		LatLng southwest = fromScreen(0, map.view.getHeight());
		LatLng northeast = fromScreen(map.view.getWidth(), 0);
		return new VisibleRegion(new LatLngBounds(southwest, northeast));
	}
}
