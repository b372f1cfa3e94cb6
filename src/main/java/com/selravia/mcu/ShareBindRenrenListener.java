/*
 * Callback for one authorization request. It is built with the preference whose summary changes
 * and the text to show, and the same activity serves as both the Toast context and the source of
 * the failure string.
 */
package com.selravia.mcu;

import android.os.Bundle;
import android.preference.Preference;
import android.widget.Toast;

import com.selravia.android.fuxin.babyonline.R;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners.UMAuthListener;
import com.umeng.socialize.exception.SocializeException;

/**
 * On success sets the preference summary to the given text; on error shows a bind-failure toast.
 * Cancel and start do nothing.
 */
class ShareBindRenrenListener implements UMAuthListener {
	final ShareSettingActivity activity;
	private final String summary;
	private final Preference preference;

	ShareBindRenrenListener(ShareSettingActivity activity, Preference pref,
			String summ) {
		// The activity is used only by onError.
		this.activity = activity;
		preference = pref;
		summary = summ;
	}

	@Override
	public void onComplete(Bundle value, SHARE_MEDIA platform) {
		// value and platform are ignored; summary replaces whatever the preference showed before.
		preference.setSummary(summary);

	}

	@Override
	public void onError(SocializeException e, SHARE_MEDIA platform) {
		// The exception's detail is neither shown nor logged; every failure gives the same string.
		Toast.makeText(activity, activity.getString(R.string._bind_failure),
				Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onCancel(SHARE_MEDIA platform) {

	}

	@Override
	public void onStart(SHARE_MEDIA platform) {

	}
}
