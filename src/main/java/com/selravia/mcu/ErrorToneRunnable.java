/*
 * Runs on the UI thread after a snapshot. It beeps when the message is non-null and re-enables the
 * snapshot button in either case, and it does neither once the preview surface has been destroyed.
 */
package com.selravia.mcu;

import android.media.AudioManager;
import android.media.ToneGenerator;

class ErrorToneRunnable implements Runnable {
    final ErrorToneListener parent;
    private final String errmsg;

    ErrorToneRunnable(ErrorToneListener listener, String errormsg) {
        this.parent = listener;
        errmsg = errormsg;
    }

    @Override
    public void run() {
        if (!parent.render.surfaceDestroyed) {
            if (errmsg != null) {
                ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
                tone.startTone(ToneGenerator.TONE_PROP_BEEP);
            }

            parent.render.snapshotButton.setEnabled(true);
        }
    }
}
