/*
 * Receives the path of a saved snapshot and runs NotifyToneRunnable with it on the UI thread. The
 * path may be null, which the runnable treats as no photo.
 */
package com.selravia.mcu;

import app.view.SnapshotCallback;

class NotifyToneListener implements SnapshotCallback {
    final VARender render;

    NotifyToneListener(VARender render) {
        this.render = render;
    }

    @Override
    public void onSaved(String path) {
        Runnable notifyToneRunnable = new NotifyToneRunnable(this, path);
        // if current thread is UI
        if (Thread.currentThread() == render.getMainLooper().getThread()) {
            notifyToneRunnable.run();
        
        // or run on UI
        } else {
            render.runOnUiThread(notifyToneRunnable);
        }
    }
}
