/*
 * Unchecks the replayer's start button on the UI thread after a Player error.
 */
package com.selravia.mcu;

class StopReplayTask implements Runnable {
    final ReplayerPlayerListener listener;

    StopReplayTask(ReplayerPlayerListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.replayer.startButton.uncheck();
    }
}
