/*
 * Receives a snapshot result and runs ErrorToneRunnable with its message, calling it directly on
 * the main thread and otherwise posting it through runOnUiThread.
 */
package com.selravia.mcu;

import app.view.SnapshotCallback;

class ErrorToneListener implements SnapshotCallback {
    final VARender render;

    ErrorToneListener(VARender render) {
        this.render = render;
    }

    @Override
    public void onSaved(String errmessage) {
        final ErrorToneRunnable errorToneRunnable = new ErrorToneRunnable(this, errmessage);
        if (Thread.currentThread() == render.getMainLooper().getThread()) {
            errorToneRunnable.run();
        } else {
            render.runOnUiThread(errorToneRunnable);
        }
    }
}
