/*
 * Turns a LinearLayout whose first child is a Button into a push-to-talk control. Pressing enters
 * talk mode, shows the pressed background and the release prompt, and sets talk state 1.
 * Releasing, moving outside or cancelling restores the background and the hold-to-talk text, sets
 * talk state 2 and leaves talk mode.
 */
package com.selravia.mcu;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.selravia.android.fuxin.babyonline.R;

class PttTouchListener implements View.OnTouchListener {

        final VARender render;

        private final View view;

        PttTouchListener(final VARender render, View view) {
            this.render = render;
            this.view = view;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                VARender.setTalkMode(render, true);
                view.setBackgroundResource(R.drawable.bg_pressed);
                ((Button)((LinearLayout)view).getChildAt(0))
                        .setText(R.string.release_to_listen);
                render.setTalkState(1);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                view.setBackgroundResource(R.drawable.bg);
                render.setTalkState(2);
                ((Button)((LinearLayout)view).getChildAt(0)).setText(R.string.hold_to_talk);
                VARender.setTalkMode(render, false);
            }
            // Returning true claims the whole gesture, so the matching up or cancel event also
            // arrives here and talk mode is switched back off.
            return true;
        }
    }
