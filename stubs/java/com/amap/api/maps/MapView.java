// Stand-in for the e-map SDK's MapView (not the real SDK): a FrameLayout without tiles that
// draws the lines of its one AMap, lays marker icons out at their Web-Mercator points (see
// Projection), pans on drag and reports taps on the empty map.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polyline;

public class MapView extends FrameLayout {
	private final AMap map = new AMap(this);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int touchSlop;
	private float lastX, lastY;
	private boolean dragging;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setBackgroundColor(0xffeeeee4);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
	}

	/**
	 * Empty in this stub, so getMap works whether or not this is called. The SDK's MapView builds
	 * its map here and needs this call.
	 */
	public void onCreate(Bundle state) {
	}

	public AMap getMap() {
		return map;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
		map.destroy();
	}

	public void onSaveInstanceState(Bundle state) {
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		map.layoutOverlays();
	}

	/** A new size shows another region, so the camera listener hears of it. */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		post(new Runnable() {
			@Override
			public void run() {
				map.cameraChanged(true);
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Polyline line : map.polylines) {
			Path path = new Path();
			for (LatLng latlng : line.getPoints()) {
				Point p = map.projection.toScreenLocation(latlng);
				if (path.isEmpty()) {
					path.moveTo(p.x, p.y);
				} else {
					path.lineTo(p.x, p.y);
				}
			}
			linePaint.setColor(line.getColor());
			linePaint.setStrokeWidth(line.getWidth());
			canvas.drawPath(path, linePaint);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return track(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!track(ev) && ev.getActionMasked() == MotionEvent.ACTION_UP) {
			map.click(ev.getX(), ev.getY());
		}
		return true;
	}

	/** Follows a drag that pans the map; true while dragging and for the event that ends it. */
	private boolean track(MotionEvent ev) {
		// Only one-finger drags are handled here, while the SDK's map also zooms on pinch and
		// double tap.
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = ev.getX();
				lastY = ev.getY();
				dragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = lastX - ev.getX(), dy = lastY - ev.getY();
				if (!dragging && Math.hypot(dx, dy) > touchSlop) {
					dragging = true;
				}
				if (dragging) {
					lastX = ev.getX();
					lastY = ev.getY();
					map.scrollBy(dx, dy);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					dragging = false;
					map.cameraChanged(true);
					return true;
				}
				break;
		}
		return dragging;
	}
}
