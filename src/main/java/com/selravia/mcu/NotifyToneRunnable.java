/*
 * Runs on the UI thread after a snapshot. It re-enables the snapshot button and, for a non-null
 * path, beeps and passes the image to acceptPhoto. It does nothing once the preview surface has
 * been destroyed.
 */
package com.selravia.mcu;

import android.media.AudioManager;
import android.media.ToneGenerator;

class NotifyToneRunnable implements Runnable {
    final NotifyToneListener parent;
    private final String imagePath;

    NotifyToneRunnable(NotifyToneListener notifyToneListener, String imagePath) {
        this.parent = notifyToneListener;
        this.imagePath = imagePath;
    }

    @Override
    public void run() {
        if (!parent.render.surfaceDestroyed) {
            parent.render.snapshotButton.setEnabled(true);
            if (imagePath != null) {
                ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
                tone.startTone(ToneGenerator.TONE_PROP_BEEP);
                parent.render.acceptPhoto(imagePath);
            }
        }
    }
}
