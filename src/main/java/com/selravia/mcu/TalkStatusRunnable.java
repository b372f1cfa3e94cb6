/*
 * Handles a call-session event on the UI thread. A nonzero error code is reported in a toast,
 * using the message ErrorMessages gives for it. One of VARender's talk or call buttons is then
 * unchecked.
 */
package com.selravia.mcu;

import android.widget.Toast;

import com.selravia.android.fuxin.babyonline.R;
import com.selravia.mcu.settings.ErrorMessages;
import com.selravia.mcu.render.CallSession;

class TalkStatusRunnable implements Runnable {

    final TalkStatusCallback owner;

    private final int errorCode;

    private final CallSession session;

    TalkStatusRunnable(TalkStatusCallback owner, int errorCode,
            CallSession session) {
        this.owner = owner;
        this.errorCode = errorCode;
        this.session = session;
    }

    @Override
    public void run() {
        // An error code of 0 shows no toast but still reaches the button step below, so every
        // event unchecks one button.
        if (errorCode != 0) {
            Toast.makeText(
                    owner.render,
                    owner.render
                            .getString(
                                    R.string._talk_error_detail,
                                    ErrorMessages.getMessage(
                                            owner.render, errorCode)),
                    Toast.LENGTH_SHORT).show();
        }
        // An active talk is stopped through talkButton; otherwise a running call is stopped
        // through callButton. A call is never switched on here.
        if (session.isTalking()) {
            owner.render.talkButton.uncheck();
        } else {
            owner.render.callButton.uncheck();
        }
    }
}
