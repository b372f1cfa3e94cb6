// Stand-in for the e-map SDK's Marker (not the real SDK): an icon view placed by the stand-in
// MapView at the marker's projected point, with title, attached object and info-window state.
package com.amap.api.maps.model;

import android.view.View;

import com.amap.api.maps.AMap;

public class Marker {
	private final AMap map;
	private final View view;
	private LatLng position;
	private final String title;
	private float anchorU = 0.5f;
	private float anchorV = 1f;
	private Object object;
	private boolean infoWindowShown;

	/** Created by the stand-in AMap; view is the icon, a child of the MapView. */
	public Marker(AMap map, View view, MarkerOptions options) {
		this.map = map;
		this.view = view;
		this.position = options.getPosition();
		this.title = options.getTitle();
	}

	public void setAnchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		view.requestLayout();
	}

	/** The angle turns the icon counter-clockwise, in degrees. */
	public void setRotateAngle(float angle) {
		view.setRotation(-angle);
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public Object getObject() {
		return object;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
		view.requestLayout();
	}

	public String getTitle() {
		return title;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void showInfoWindow() {
		infoWindowShown = map.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		if (infoWindowShown) {
			infoWindowShown = false;
			map.hideInfoWindow(this);
		}
	}

	public View getView() {
		return view;
	}

	public float getAnchorU() {
		return anchorU;
	}

	public float getAnchorV() {
		return anchorV;
	}
}
