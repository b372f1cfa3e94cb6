// Stand-in for the share SDK's UMSocialService (not the real SDK): binding and unbinding an
// account only record it locally (see OauthHelper) and answer on the main thread; the share
// panel is a plain list of the configured platforms and sends nothing.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners.SocializeClientListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMAuthListener;
import com.umeng.socialize.db.OauthHelper;
import com.umeng.socialize.media.UMImage;

import java.util.List;

public class UMSocialService {
	private final SocializeConfig config = new SocializeConfig();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private String shareContent;

	UMSocialService() {
	}

	public SocializeConfig getConfig() {
		return config;
	}

	/**
	 * The image is dropped here, unlike the SDK, which adds it to what is shared.
	 */
	public void setShareMedia(UMImage media) {
	}

	public void setShareContent(String content) {
		shareContent = content;
	}

	public void doOauthVerify(final Context context, final SHARE_MEDIA platform, final UMAuthListener listener) {
		listener.onStart(platform);
		handler.post(new Runnable() {
			@Override
			public void run() {
				OauthHelper.setAuthenticated(context, platform, true);
				// The Bundle is always empty, and onError or onCancel never come, because no real
				// sign-in takes place.
				listener.onComplete(new Bundle(), platform);
			}
		});
	}

	public void deleteOauth(final Context context, final SHARE_MEDIA platform, final SocializeClientListener listener) {
		listener.onStart();
		handler.post(new Runnable() {
			@Override
			public void run() {
				OauthHelper.setAuthenticated(context, platform, false);
				listener.onComplete(200, new SocializeEntity());
			}
		});
	}

	public void openShare(Activity activity, boolean forceSso) {
		List<SHARE_MEDIA> platforms = config.getPlatforms();
		String[] names = new String[platforms.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = platforms.get(i).name();
		}
		new AlertDialog.Builder(activity).setTitle(shareContent).setItems(names, null).show();
	}
}
