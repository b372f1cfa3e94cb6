/*
 * Passes the integer state extra of a received broadcast to render.onStateChanged, using 0 when
 * the intent has no state extra.
 */
package com.selravia.mcu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class StateChangeReceiver extends BroadcastReceiver {
    final VARender render;

    StateChangeReceiver(VARender render) {
        this.render = render;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int state = intent.getIntExtra("state", 0);
        render.onStateChanged(state);
    }
}
