package com.selravia.mcu;

import android.widget.SeekBar;

import app.device.MediaTarget;
import com.selravia.mcu.render.TalkStatusListener;

/**
 * Only the end of a drag acts, so the stream restarts once per seek rather than on every progress
 * step.
 */
class SeekListener implements SeekBar.OnSeekBarChangeListener {
    final Replayer replayer;

    SeekListener(Replayer replayer) {
        this.replayer = replayer;
    }
    /**
     * Notification that the progress level has changed. Clients can use the
     * fromUser parameter to distinguish user-initiated changes from those that
     * occurred programmatically.
     * 
     * @param seekBar
     *            The SeekBar whose progress has changed
     * @param progress
     *            The current progress level. This will be in the range
     *            0..max where max was set by
     *            {@link ProgressBar#setMax(int)}. (The default value for
     *            max is 100.)
     * @param fromUser
     *            True if the progress change was initiated by the user.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {

    }
    /**
     * Notification that the user has started a touch gesture. Clients may want
     * to use this to disable advancing the seekbar.
     * 
     * @param seekBar
     *            The SeekBar in which the touch gesture began
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }
    /**
     * Notification that the user has finished a touch gesture. Clients may want
     * to use this to re-enable advancing the seekbar.
     * 
     * @param seekBar
     *            The SeekBar in which the touch gesture began
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int prog = seekBar.getProgress();
        // The callback is read before stop, so the restarted source reports to the same listener.
        TalkStatusListener callback = replayer.renderView.getCallback();
        replayer.renderView.stop();
        MediaTarget tg = (MediaTarget) replayer.source;
        // Progress is in the units set by setMax(media.duration()); dragging to 120 restarts the
        // media with startOffset 120.
        tg.startOffset = prog;
        replayer.renderView.startMediaSource(tg, callback);
    }

}
