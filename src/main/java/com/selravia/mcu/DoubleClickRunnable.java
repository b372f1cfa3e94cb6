/*
 * Clicks the record button twice on the UI thread, closing and reopening the local recording;
 * StreamStopCallback posts it.
 */
package com.selravia.mcu;

class DoubleClickRunnable implements Runnable {
    final StreamStopCallback parent;

    DoubleClickRunnable(StreamStopCallback callback) {
        parent = callback;
    }

    @Override
    public void run() {
        parent.render.recordButton.performClick(); // close
        parent.render.recordButton.performClick(); // and restart
    }
}
