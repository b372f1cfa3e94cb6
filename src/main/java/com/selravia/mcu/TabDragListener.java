/*
 * Lets the user reorder the rows of a LinearLayout by dragging. On touch down, the row under the
 * finger is grayed, its icon drawable is saved in the icon's tag and replaced by the mover image,
 * and the row is stored as the layout's tag. While the finger moves over a different row, the
 * dragged row and that row trade places. On release, the saved icon and a transparent background
 * are restored and the layout's tag is cleared.
 */
package com.selravia.mcu;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selravia.android.fuxin.babyonline.R;

class TabDragListener implements View.OnTouchListener {

    final TabEditActivity activity;

    private final LinearLayout layout;

    TabDragListener(final TabEditActivity activity, LinearLayout layout) {
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int i;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // find all buttons view
            for (i = 0; i < layout.getChildCount(); ++i) {
                Rect rect = new Rect();
                View view = layout.getChildAt(i);
                view.getHitRect(rect);
                if (rect.contains((int) event.getX(), (int) event.getY())) {
                    Log.i("TabEditActivity", "ACTION_DOWN " + i);
                    view.setBackgroundColor(Color.GRAY);
                    ImageView iv = (ImageView) view.findViewById(R.id.f_icon);
                    // The original drawable is kept in the icon's tag so ACTION_UP can put it
                    // back.
                    iv.setTag(iv.getDrawable());
                    iv.setImageDrawable(activity.getResources().getDrawable(
                            R.drawable.tab_mover));
                    layout.setTag(view);
                    break;
                }
            } // end i (all buttons)
            // Returning true on down makes the following move and up events come to this listener.
            return true;
        } // ACTION_DOWN
        else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // find all buttons view
            for (i = 0; i < layout.getChildCount(); ++i) {
                Rect rect = new Rect();
                View view = layout.getChildAt(i);
                view.getHitRect(rect);
                if (rect.contains((int) event.getX(), (int) event.getY())) {
                    View prev = (View) layout.getTag();
                    // No row was hit on down, so the move does nothing.
                    if (prev == null)
                        break;
                    if (prev == view)
                        break;

                    int i1 = layout.indexOfChild(prev);
                    int i2 = layout.indexOfChild(view);

                    // swap
                    int a, b;
                    // Example: dragging row 1 onto row 3 gives a=1 and b=3. The row at 3 is moved
                    // to index 1, pushing the old row 1 to index 2, and that row is then moved to
                    // index 3, so rows 1 and 3 swap while row 2 stays in place.
                    a = Math.min(i1, i2);
                    b = Math.max(i1, i2);
                    View v1 = layout.getChildAt(b);
                    View v2 = layout.getChildAt(a);
                    layout.removeView(v1);
                    layout.addView(v1, a);
                    layout.removeView(v2);
                    layout.addView(v2, b);

                    break;
                } // end hit
            } // end i (all buttons)
        } // ACTION_MOVE
        else if (event.getAction() == MotionEvent.ACTION_UP) {
            Log.i("TabEditActivity", "ACTION_UP ");
            View view = (View) layout.getTag();
            // If no row was hit on down, there is nothing to restore.
            if (view != null) {
                view.setBackgroundColor(Color.TRANSPARENT);
                ImageView iv = (ImageView) view.findViewById(R.id.f_icon);
                iv.setImageDrawable((Drawable) iv.getTag());
                iv.setTag(null);
                layout.setTag(null);
            }
        }
        return false;
    }
}
