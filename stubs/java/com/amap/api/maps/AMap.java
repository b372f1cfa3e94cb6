// Stand-in for the e-map SDK's AMap (not the real SDK): camera, markers, lines, info window and
// listeners of one stand-in MapView. Nothing is fetched: the map has no tiles.
package com.amap.api.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);

		void onCameraChangeFinish(CameraPosition position);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng latlng);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	final MapView view;
	final Projection projection = new Projection(this);
	final List<Marker> markers = new ArrayList<Marker>();
	final List<Polyline> polylines = new ArrayList<Polyline>();
	LatLng target = new LatLng(0, 0);
	float zoom = 10;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private InfoWindowAdapter infoWindowAdapter;
	private OnCameraChangeListener cameraChangeListener;
	private OnMapClickListener mapClickListener;
	private OnMarkerClickListener markerClickListener;
	private Marker infoMarker;
	private View infoView;
	private boolean destroyed;

	AMap(MapView view) {
		this.view = view;
	}

	/** The icon is a view under every other child of the MapView; a click on it goes to the marker listener. */
	public Marker addMarker(MarkerOptions options) {
		ImageView icon = new ImageView(view.getContext());
		if (options.getIcon() != null) {
			icon.setImageResource(options.getIcon().getResId());
		}
		final Marker marker = new Marker(this, icon, options);
		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
					marker.showInfoWindow();
				}
			}
		});
		markers.add(marker);
		view.addView(icon, 0, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline line = new Polyline(options, polylines, view);
		polylines.add(line);
		view.invalidate();
		return line;
	}

	/** Moves at once, but later on the main thread, so any thread may call it. */
	public void animateCamera(final CameraUpdate update) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				moveCamera(update);
			}
		});
	}

	/**
	 * This stub takes any zoom as given, while the SDK keeps zoom inside its supported range.
	 */
	public void moveCamera(CameraUpdate update) {
		if (destroyed) {
			return;
		}
		if (update.target != null) {
			target = update.target;
		}
		if (!Float.isNaN(update.zoom)) {
			zoom = update.zoom;
		}
		cameraChanged(true);
	}

	public void clear() {
		if (infoMarker != null) {
			infoMarker.hideInfoWindow();
		}
		for (Marker marker : markers) {
			view.removeView(marker.getView());
		}
		markers.clear();
		polylines.clear();
		view.invalidate();
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public Projection getProjection() {
		return projection;
	}

	public CameraPosition getCameraPosition() {
		return new CameraPosition(target, zoom);
	}

	/**
	 * Called by Marker.showInfoWindow: hides another marker's window, asks the adapter for the view
	 * and adds it to the MapView above the marker. Returns whether a window is shown.
	 */
	public boolean showInfoWindow(Marker marker) {
		if (infoMarker != null && infoMarker != marker) {
			infoMarker.hideInfoWindow();
		}
		View v = null;
		if (infoWindowAdapter != null) {
			v = infoWindowAdapter.getInfoWindow(marker);
			if (v == null) {
				v = infoWindowAdapter.getInfoContents(marker);
			}
		}
		// With no adapter, or when both adapter calls give null, this stub shows nothing. The SDK
		// instead falls back to its own window showing the marker's title.
		if (v == null) {
			return false;
		}
		if (v.getParent() != view) {
			if (v.getParent() != null) {
				((ViewGroup) v.getParent()).removeView(v);
			}
			if (v.getLayoutParams() == null) {
				view.addView(v, new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			} else {
				view.addView(v);
			}
		} else {
			v.bringToFront();
		}
		infoMarker = marker;
		infoView = v;
		view.requestLayout();
		return true;
	}

	/** Called by Marker.hideInfoWindow. */
	public void hideInfoWindow(Marker marker) {
		if (infoMarker == marker) {
			view.removeView(infoView);
			infoMarker = null;
			infoView = null;
		}
	}

	/** Places marker icons at their projected points and the info window above its marker. */
	void layoutOverlays() {
		for (Marker marker : markers) {
			View v = marker.getView();
			Point p = projection.toScreenLocation(marker.getPosition());
			int w = v.getMeasuredWidth(), h = v.getMeasuredHeight();
			int left = p.x - Math.round(marker.getAnchorU() * w);
			int top = p.y - Math.round(marker.getAnchorV() * h);
			v.setPivotX(marker.getAnchorU() * w);
			v.setPivotY(marker.getAnchorV() * h);
			v.layout(left, top, left + w, top + h);
		}
		if (infoMarker != null) {
			Point p = projection.toScreenLocation(infoMarker.getPosition());
			int top = p.y - Math.round(infoMarker.getAnchorV() * infoMarker.getView().getMeasuredHeight());
			int w = infoView.getMeasuredWidth(), h = infoView.getMeasuredHeight();
			infoView.layout(p.x - w / 2, top - h, p.x - w / 2 + w, top);
		}
	}

	void cameraChanged(boolean finished) {
		if (destroyed) {
			return;
		}
		view.requestLayout();
		view.invalidate();
		if (cameraChangeListener != null) {
			if (finished) {
				cameraChangeListener.onCameraChangeFinish(getCameraPosition());
			} else {
				cameraChangeListener.onCameraChange(getCameraPosition());
			}
		}
	}

	void scrollBy(float dx, float dy) {
		target = projection.fromScreen(view.getWidth() / 2.0 + dx, view.getHeight() / 2.0 + dy);
		cameraChanged(false);
	}

	void click(float x, float y) {
		if (mapClickListener != null) {
			mapClickListener.onMapClick(projection.fromScreen(x, y));
		}
	}

	void destroy() {
		clear();
		destroyed = true;
	}
}
