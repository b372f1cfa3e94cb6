// Stand-in for the share SDK's OauthHelper (not the real SDK): which platforms are bound, kept
// on this device in SharedPreferences; no account service is asked.
package com.umeng.socialize.db;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class OauthHelper {
	private static final String PREFS = "share_oauth";

	public static boolean isAuthenticated(Context context, SHARE_MEDIA platform) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(platform.name(), false);
	}

	/** Records a binding (or its removal); used by the stand-in UMSocialService. */
	public static void setAuthenticated(Context context, SHARE_MEDIA platform, boolean bound) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(platform.name(), bound).commit();
	}
}
