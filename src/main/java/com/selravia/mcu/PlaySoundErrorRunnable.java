package com.selravia.mcu;

import android.widget.Toast;

import com.selravia.android.fuxin.babyonline.R;
import com.selravia.mcu.settings.ErrorMessages;
import com.selravia.mcu.render.StreamController;

/**
 * Stops the stream that reported an error, then shows the matching error text.
 */
class PlaySoundErrorRunnable implements Runnable {

    final PlaySoundErrorCallback owner;

    private final StreamController controller;

    private final int errorCode;

    PlaySoundErrorRunnable(PlaySoundErrorCallback owner,
            StreamController controller, int errorCode) {
        this.owner = owner;
        this.controller = controller;
        this.errorCode = errorCode;
    }

    @Override
    public void run() {
        // The stop runs before the toast, so the stream is halted even if showing the message
        // fails. It goes through the listen button, which stays in step with the stream.
        owner.render.listenButton.uncheck();
        Toast.makeText(
                owner.render,
                owner.render
                        .getString(
                                R.string._playsound_error_detail,
                                ErrorMessages.getMessage(owner.render,
                                        errorCode)), Toast.LENGTH_SHORT)
                .show();
    }
}
