package com.selravia.mcu;

import app.view.SnapshotCallback;

/**
 * Snapshot callback that beeps on error and re-enables the capture button.
 */
class ErrorToneListener implements SnapshotCallback {
    final VARender render;

    ErrorToneListener(VARender render) {
        this.render = render;
    }

    @Override
    public void onSaved(String errmessage) {
        final ErrorToneRunnable errorToneRunnable_2 = new ErrorToneRunnable(this, errmessage);
        // Runs inline on the main thread and is posted there otherwise, since it touches views.
        if (Thread.currentThread() == render.getMainLooper().getThread()) {
            errorToneRunnable_2.run();
        } else {
            render.runOnUiThread(errorToneRunnable_2);
        }
    }
}
