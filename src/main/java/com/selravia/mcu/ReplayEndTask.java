/*
 * Run on the UI thread when replay reaches its end: unchecks the replayer's start button and shows
 * a short end-of-replay toast.
 */
package com.selravia.mcu;

import android.widget.Toast;

import com.selravia.android.fuxin.babyonline.R;

class ReplayEndTask implements Runnable {
    final ReplayPlaybackListener callback;

    ReplayEndTask(ReplayPlaybackListener callback) {
        this.callback = callback;
    }
    @Override
    public void run() {
        callback.replayer.startButton.uncheck();
        Toast.makeText(callback.replayer,
                callback.replayer.getString(R.string._replay_end),
                Toast.LENGTH_SHORT).show();
    }
}
