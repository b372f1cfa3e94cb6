/*
 * Turns touch gestures on a pan-tilt-zoom view into command strings sent to the PtzController set
 * as callback. onDown records the press point and event, and onScroll compares later points with
 * that press point to pick one of four turn commands. A long press inside the callback's bounds
 * zooms in or out depending on which half was pressed, and flings are only logged. After a command
 * is sent, the handled flag blocks further scroll commands until setHandled(false) clears it, and
 * getAction reports the last action code: 0 for a turn, 1 for a zoom.
 */
package com.selravia.mcu.settings;

import android.graphics.Rect;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import junit.framework.Assert;

class PtzGestureListener extends GestureDetector.SimpleOnGestureListener {
    /**
     * Receives every command, so it must be set with setCallback before a long press or a
     * qualifying scroll arrives, since both call it.
     */
    PtzController callback;
    /**
     * Set true once a command is sent; while it is true onScroll sends nothing, and onDown does
     * not reset it.
     */
    private boolean handled;
    private int action;
    /**
     * Set by onDown; onScroll acts only after at least one down event has been recorded.
     */
    MotionEvent lastEvent;
    private float downX, downY;
    final PtzController owner;

    PtzGestureListener(PtzController controller) {
        owner = controller;
    }

    public void setCallback(PtzController controller) {
        callback = controller;
    }

    /**
     * Only false gets through: junit's assertFalse throws AssertionFailedError on true, so this
     * can only clear the flag and re-arm onScroll.
     */
    public void setHandled(boolean flag) {
        Assert.assertFalse(flag);
        handled = flag;
    }

    public boolean isHandled() {
        return handled;
    }

    public int getAction() {
        return action;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        Log.i("fliping", "onDown");
        // Stored so that onScroll measures the total drag from the press point rather than the
        // per-step distances it is given.
        downX = e.getX();
        downY = e.getY();

        lastEvent = e;
        return true;
    }
    public static final int FLING_MIN_DISTANCE_X = 188;
    public static final int FLING_MIN_DISTANCE_Y = 120;

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float v, float v2) {
        boolean result = false;
        float x1 = e2.getX() - e1.getX();
        float y1 = e2.getY() - e1.getY();
        //两个方向上的绝对值
        float xabs = Math.abs(x1);
        float yabs = Math.abs(y1);
        // Both axes must reach their minimum, so a 300 px horizontal fling with only 50 px of
        // vertical drift goes to the superclass instead.
        if (xabs < FLING_MIN_DISTANCE_X || yabs < FLING_MIN_DISTANCE_Y) {
            //针对很小的移动距离进行处理即可
            return super.onFling(e1, e2, v, v2);
        } else {
            // These branches only log; which direction matches does not change the result.
            if (y1 < 0 && yabs > xabs) {
                Log.d("fliping", "xabs:" + xabs + ", yabs:" + yabs);
            } else if (y1 > 0 && yabs > xabs) {
                Log.d("fliping", "xabs:" + xabs + ", yabs:" + yabs);
            } else if (x1 < 0 && xabs > yabs) {
                Log.d("fliping", "xabs:" + xabs + ", yabs:" + yabs);
            } else if (x1 > 0 && xabs > yabs) {
                Log.d("fliping", "xabs:" + xabs + ", yabs:" + yabs);
            }
            // a long enough fling is always consumed
            result = true;
        }

        return result;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        String command = null;

        float mx = event.getX();
        float my = event.getY();

        Rect rc = new Rect();
        // rc starts empty and is handed to the callback; the containment test below uses whatever
        // bounds it holds afterwards, and a false return fails the assertion with
        // AssertionFailedError.
        Assert.assertTrue(callback.isWithinBounds(rc));

        Log.d("fliping", "onLongPress x = " + mx + ",y = " + my + ",rect.l = " + rc.left + ",rect.r = " + rc.right + ",rect.t = " + rc.top + ",rect.b = " + rc.bottom);
        if (rc.contains((int) mx, (int) my)) {
            float mX = mx - rc.left;
            float mY = my - rc.top;
            int width = rc.width();
            Log.d("onLongPress", "event.getX() = " + mX + ", event.getY() = " + mY);
            // The right half zooms in and the left half zooms out: with rc.left 100 and width 400,
            // a press at x 350 gives mX 250, which is at least 200, so zoom in. Integer division
            // makes the split 200 for width 401 as well.
            if (mX >= width / 2) {
                //放大
                command = "CTL_PTZ_ZoomInPicture";
            } else {
                //缩小
                command = "CTL_PTZ_ZoomOutPicture";
            }

            if (command != null) {
                action = 1;
                handled = true;
                callback.sendCommand(command, action);
            }
        } else {
            Log.w("PTZ", "beyond draw rect.");
        }
        super.onLongPress(event);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean result = false;
        // The drag must exceed 7.5 px along the dominant axis, and equal magnitudes send nothing.
        // For example, a press at (100, 100) and a current point of (105, 90) give x 5 and y -10,
        // so StartTurnDown is sent.
        if (lastEvent != null && !handled && e2 != null) {
            float x = e2.getX() - downX;
            float y = e2.getY() - downY;

            float xabs = Math.abs(x);
            float yabs = Math.abs(y);
            Log.d("fliping", "e1.getX():" + lastEvent.getX() + ", e1.getY():" + lastEvent.getY());
            Log.d("fliping", "x1:" + downX + ", y1" + downY);
            Log.d("fliping", "xabs:" + xabs + ", yabs:" + yabs);
            String command = null;
            if (y < 0 && yabs > xabs && yabs > 7.5f) {
                command = "CTL_PTZ_StartTurnDown";

            } else if (y > 0 && yabs > xabs && yabs > 7.5f) {
                command = "CTL_PTZ_StartTurnUp";
            } else if (x < 0 && xabs > yabs && xabs > 7.5f) {
                command = "CTL_PTZ_StartTurnRight";
            } else if (x > 0 && xabs > yabs && xabs > 7.5f) {
                command = "CTL_PTZ_StartTurnLeft";
            }
            if (command != null) {
                // Action 0 marks a turn; a long press uses 1.
                action = 0;
                handled = true;
                callback.sendCommand(command, action);
                result = true;
            }
        }
        return result;

    }
}
