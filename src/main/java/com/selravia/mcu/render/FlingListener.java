package com.selravia.mcu.render;

import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

class FlingListener extends GestureDetector.SimpleOnGestureListener{
	final RealtimeRenderView view;
	FlingListener(RealtimeRenderView view) {
		this.view=view;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    	Log.d("RealtimeRenderView", velocityX+"");
        // Only horizontal flings faster than 200 px/s count. A leftward fling asks for the next
        // channel and a rightward fling for the previous one.
        if(Math.abs(velocityX)>200){
            if(velocityX<0)
                view.notifyNextChannel();
            else
                view.notifyPrevChannel();
        }
        return super.onFling(e1, e2, velocityX, velocityY);
    }
	@Override
    public boolean onSingleTapUp(MotionEvent event){
		return super.onSingleTapUp(event);
    }
}
