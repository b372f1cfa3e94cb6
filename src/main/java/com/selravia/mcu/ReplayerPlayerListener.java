/*
 * Reacts to any Player error by posting a StopReplayTask to the UI thread, and returns false from
 * onError.
 */
package com.selravia.mcu;

import app.view.ErrorListener;
import app.view.Player;
import app.view.PlayerError;

class ReplayerPlayerListener implements ErrorListener {
    final Replayer replayer;

    ReplayerPlayerListener(Replayer replayer) {
        this.replayer = replayer;
    }

    @Override
    public boolean onError(Player player, PlayerError error) {
        replayer.runOnUiThread(new StopReplayTask(this));
        return false;
    }
}
