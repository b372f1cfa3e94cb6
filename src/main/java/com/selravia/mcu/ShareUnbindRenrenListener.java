/*
 * Callback for one client request that holds the preference to update and the text to put into it;
 * the activity is stored but not used.
 */
package com.selravia.mcu;

import android.preference.Preference;

import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners.SocializeClientListener;

/**
 * Sets the preference summary to the given text once the client call completes, whatever its
 * status.
 */
class ShareUnbindRenrenListener implements SocializeClientListener {
	final ShareSettingActivity activity;
	private final String summary;
	private final Preference preference;

	ShareUnbindRenrenListener(ShareSettingActivity activity, Preference pref,
			String summ) {
		this.activity = activity;
		preference = pref;
		summary = summ;
	}

	@Override
	public void onStart() {

	}

	@Override
	public void onComplete(int status, SocializeEntity entity) {
		// The text is the one given at construction; nothing from entity is read.
		preference.setSummary(summary);
	}

}
