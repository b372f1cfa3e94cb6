/*
 * Run on the UI thread for a failed replay status: unchecks the replayer's start button and shows
 * a short toast built from the error message for the stored code, which ReplayPlaybackListener
 * passes on for any nonzero status.
 */
package com.selravia.mcu;

import android.widget.Toast;

import com.selravia.android.fuxin.babyonline.R;
import com.selravia.mcu.settings.ErrorMessages;

class ReplayErrorTask implements Runnable {
    final ReplayPlaybackListener callback;
    private final int errorCode;

    ReplayErrorTask(ReplayPlaybackListener callback, int errorCode) {
        this.callback = callback;
        this.errorCode = errorCode;
    }
    @Override
    public void run() {
        callback.replayer.startButton.uncheck();
        Toast.makeText(
                callback.replayer,
                callback.replayer.getString(
                        R.string._replay_error,
                        ErrorMessages.getMessage(callback.replayer,
                                errorCode)), Toast.LENGTH_SHORT).show();
    }
}
