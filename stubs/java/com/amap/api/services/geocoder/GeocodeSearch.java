// Stand-in for the e-map search SDK's GeocodeSearch (not the real SDK): no network; the
// "address" of a point is its coordinates written out, e.g. "30.65432°N, 104.06543°E".
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.Locale;

public class GeocodeSearch {
	public static final String AMAP = "gcj02";

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		/**
		 * onGeocodeSearched is never called, since this stub has no forward geocoding call, unlike
		 * the SDK's GeocodeSearch.
		 */
		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	/** Answers later on the main thread with result code 0 (success). */
	public void getFromLocationAsyn(RegeocodeQuery query) {
		LatLonPoint p = query.getPoint();
		String text = String.format(Locale.US, "%.5f°%s, %.5f°%s",
				Math.abs(p.getLatitude()), p.getLatitude() < 0 ? "S" : "N",
				Math.abs(p.getLongitude()), p.getLongitude() < 0 ? "W" : "E");
		final RegeocodeResult result = new RegeocodeResult(query, new RegeocodeAddress(text));
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onRegeocodeSearched(result, 0);
				}
			}
		});
	}
}
