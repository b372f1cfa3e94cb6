/*
 * Fills the given rectangle with the view's drawing rectangle and always reports it as within
 * bounds.
 */
package com.selravia.mcu.render;

import android.graphics.Rect;

import com.selravia.mcu.settings.PtzController;

class DrawingRectHandler extends PtzController {
	final RealtimeRenderView view;
	DrawingRectHandler(RealtimeRenderView view) {
		this.view=view;
	}
	@Override
	public  boolean isWithinBounds(Rect bounds)
	  {
	    this.view.getDrawingRect(bounds);
		return true;
	  }
}
