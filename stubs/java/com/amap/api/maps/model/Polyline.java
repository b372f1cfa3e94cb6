// Stand-in for the e-map SDK's Polyline (not the real SDK): a line drawn by the stand-in MapView.
package com.amap.api.maps.model;

import android.view.View;

import java.util.List;

public class Polyline {
	private final PolylineOptions options;
	private final List<Polyline> owner;
	private final View mapView;

	/** Created by the stand-in AMap; owner is the map's list of lines, mapView draws them. */
	public Polyline(PolylineOptions options, List<Polyline> owner, View mapView) {
		this.options = options;
		this.owner = owner;
		this.mapView = mapView;
	}

	public void remove() {
		owner.remove(this);
		mapView.invalidate();
	}

	public List<LatLng> getPoints() {
		return options.getPoints();
	}

	public float getWidth() {
		return options.getWidth();
	}

	public int getColor() {
		return options.getColor();
	}
}
