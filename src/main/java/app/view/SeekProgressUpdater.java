/*
 * Applies the stored progress to the owner's current seek bar, and does nothing after release has
 * cleared it.
 */
package app.view;

import android.widget.SeekBar;

class SeekProgressUpdater extends ProgressUpdater {
    SeekProgressUpdater(MediaRenderer owner) {
        super(owner);
    }

    public void run() {
        SeekBar seekBar = this.owner.seekBar;
        if (seekBar != null)
            seekBar.setProgress(this.progress);
    }
}
