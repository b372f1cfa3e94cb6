/*
 * Shows the bound or unbound state of five social sharing accounts, kept by ShareHelper, and
 * toggles each one on click. A click on an account that is not yet authenticated starts
 * authorization; otherwise it deletes the authorization. Each case passes a listener that holds
 * the preference and the summary text for the new state.
 */
package com.selravia.mcu;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.selravia.android.fuxin.babyonline.R;
import com.selravia.share.ShareHelper;

public class ShareSettingActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {
	
	public static boolean active = false;
	private ShareHelper shareHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.share_setting);
		shareHelper = new ShareHelper(this);
		// Each summary joins two localized strings with ", ", for example the unbound label
		// followed by the click-to-bind hint.
		final String unbindString = String.format("%s, %s", getString(R.string._unbind), getString(R.string._click_bind));
		final String bindString = String.format("%s, %s", getString(R.string._bind), getString(R.string._click_unbind));
		Preference key = findPreference("key_bind_weixin");
		key.setSummary(shareHelper.isWeixinAuthenticated() ? bindString : unbindString);
		key.setOnPreferenceClickListener(this);
		key = findPreference("key_bind_qq");
		key.setSummary(shareHelper.isQzoneAuthenticated() ? bindString : unbindString);
		key.setOnPreferenceClickListener(this);
		key = findPreference("key_bind_weibo");
		key.setSummary(shareHelper.isSinaAuthenticated() ? bindString : unbindString);
		key.setOnPreferenceClickListener(this);
		key = findPreference("key_bind_tencent");
		key.setSummary(shareHelper.isTencentAuthenticated() ? bindString : unbindString);
		key.setOnPreferenceClickListener(this);
		key = findPreference("key_bind_renren");
		key.setSummary(shareHelper.isRenrenAuthenticated() ? bindString : unbindString);
		key.setOnPreferenceClickListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// The summary strings are rebuilt on each click and handed to the listener for the state
		// the account will move to.
		final String unbindString = String.format("%s, %s", getString(R.string._unbind), getString(R.string._click_bind));
		final String bindString = String.format("%s, %s", getString(R.string._bind), getString(R.string._click_unbind));
		// Keys other than the five account keys are ignored.
		if (preference.getKey().equals("key_bind_weixin")) {
			if (!shareHelper.isWeixinAuthenticated()) {
				shareHelper.authWeixin(new ShareBindWeixinListener(this, preference, bindString));
			} else {
				shareHelper.deleteWeixinAuth(new ShareUnbindWeixinListener(this, preference, unbindString));
			}
		} else if (preference.getKey().equals("key_bind_qq")) {
			if (!shareHelper.isQzoneAuthenticated()) {
				shareHelper.authQzone(new ShareBindQzoneListener(this, preference, bindString));	
			} else {
				shareHelper.deleteQzoneAuth(new ShareUnbindQzoneListener(this, preference, unbindString));
			}
		} else if (preference.getKey().equals("key_bind_weibo")) {
			if (!shareHelper.isSinaAuthenticated()) {
				shareHelper.authSina(new ShareBindSinaListener(this, preference, bindString));
			} else {
				shareHelper.deleteSinaAuth(new ShareUnbindSinaListener(this, preference, unbindString));
			}
		} else if (preference.getKey().equals("key_bind_tencent")) {
			if (!shareHelper.isTencentAuthenticated()) {
				shareHelper.authTencent(new ShareBindTencentListener(this, preference, bindString));
			} else {
				shareHelper.deleteTencentAuth(new ShareUnbindTencentListener(this, preference, unbindString));
			}
		} else if (preference.getKey().equals("key_bind_renren")) {
			if (!shareHelper.isRenrenAuthenticated()) {
				shareHelper.authRenren(new ShareBindRenrenListener(this, preference, bindString));
			} else {
				shareHelper.deleteRenrenAuth(new ShareUnbindRenrenListener(this, preference, unbindString));
			}
		}
		// Returning false tells the framework the click was not handled.
		return false;
	}
	
}
