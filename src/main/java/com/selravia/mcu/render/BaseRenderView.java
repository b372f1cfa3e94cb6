/*
 * A video surface base class that reads a background drawable from the XML attributes into the
 * inherited placeholder field. It does this only when hardware decoding is unavailable; with
 * hardware decoding the attribute is never read.
 */
package com.selravia.mcu.render;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import app.view.VideoSurfaceView;
import com.selravia.styleable.Styleable;

public abstract class BaseRenderView extends VideoSurfaceView {

	public BaseRenderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if(!super.canUseHwDecode()){
			TypedArray array = context.obtainStyledAttributes(attrs,
					Styleable.MCURenderSurfaceView);
			int count = array.getIndexCount();
			for (int index = 0; index < count; index++) {

				switch (index) {
				case Styleable.MCURenderSurfaceView_video_background:
					this.placeholder = array.getDrawable(index);
					break;

				default:
					break;
				}
			}
			array.recycle();
		}
		
	}
	
}
