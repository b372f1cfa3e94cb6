// Stand-in for the share SDK's SocializeConfig (not the real SDK): the list of share platforms,
// in the order the share panel shows them. App ids and target URLs are not used.
package com.umeng.socialize.bean;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SocializeConfig {
	private final List<SHARE_MEDIA> platforms = new ArrayList<SHARE_MEDIA>(Arrays.asList(
			SHARE_MEDIA.SINA, SHARE_MEDIA.TENCENT, SHARE_MEDIA.QZONE, SHARE_MEDIA.RENREN,
			SHARE_MEDIA.DOUBAN, SHARE_MEDIA.EMAIL, SHARE_MEDIA.SMS));

	public void supportWXPlatform(Context context, String appId, String targetUrl) {
		platforms.add(SHARE_MEDIA.WEIXIN);
		platforms.add(SHARE_MEDIA.WEIXIN_CIRCLE);
	}

	public void supportQQPlatform(Activity activity, boolean ssoOnly, String targetUrl) {
		platforms.add(SHARE_MEDIA.QQ);
	}

	public void removePlatform(SHARE_MEDIA... removed) {
		platforms.removeAll(Arrays.asList(removed));
	}

	/** The named platforms that are present come first, in the given order. */
	public void setPlatformOrder(SHARE_MEDIA... order) {
		List<SHARE_MEDIA> first = new ArrayList<SHARE_MEDIA>(Arrays.asList(order));
		first.retainAll(platforms);
		platforms.removeAll(first);
		platforms.addAll(0, first);
	}

	public List<SHARE_MEDIA> getPlatforms() {
		return platforms;
	}
}
