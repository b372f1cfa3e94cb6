/*
 * Moves the replayer's seek bar to the Integer held in its tag, and does nothing while the seek
 * bar is null.
 */
package com.selravia.mcu;

import android.widget.SeekBar;

class ProgressUpdater implements Runnable {
    final Replayer replayer;

    ProgressUpdater(Replayer replayer) {
        this.replayer = replayer;
    }

    @Override
    public void run() {
        SeekBar seekBar = replayer.seekBar;
        if (seekBar != null) {
            seekBar.setProgress(((Integer) seekBar.getTag()).intValue());
        }
    }
}
