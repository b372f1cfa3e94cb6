/*
 * Wraps one Umeng social-share service bound to the given context. The constructor registers
 * WeChat and QQ, removes Douban, QQ and WeChat Circle, then sets the order of the share menu.
 * Callers then set text or an image and call openShare. Sign-in for Sina, Tencent, WeChat, Qzone
 * and Renren goes through doOauthVerify and deleteOauth, with results reported to the caller's
 * listener. The isXAuthenticated methods ask OauthHelper for the current state.
 */
package com.selravia.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners.SocializeClientListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMAuthListener;
import com.umeng.socialize.db.OauthHelper;
import com.umeng.socialize.media.UMImage;

public class ShareHelper {
	private final UMSocialService shareService;

	/**
	 * Every call passes this context. initQQ and openShare cast it to Activity, so constructing
	 * the helper with any other Context type throws a ClassCastException during construction.
	 */
	private Context context;

	public ShareHelper(Context context) {
		this.context = context;
		// 获取UMShare
		shareService = UMServiceFactory
				.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
		// Platforms are registered first, then removePlatforms prunes the list, then
		// setPlatformOrder orders what is left.
		initWechat();
		// This must run before removePlatforms, which then prunes the registered list.
		initQQ();
		removePlatforms();
		setPlatformOrder();
	}

	private void initWechat() {
		/** 需要在社会化平台注册APPID，并按照参数规则要求填写 */
		String appId = "YOUR_WEIXIN_APP_ID";
		String targetUrl = "http://www.umeng.com/social";
		// The target URL is handed to the WeChat config together with the app id.
		shareService.getConfig().supportWXPlatform(context, appId, targetUrl);
	}

	private void initQQ() {
		String targetUrl = "http://www.umeng.com";
		// This runs inside the constructor, so the Activity cast fails at construction rather than
		// at share time.
		shareService.getConfig().supportQQPlatform((Activity) context, false,
				targetUrl);
	}

	/**
	 * 去除不支持的分享平台
	 */
	public void removePlatforms() {
		// Calling this again later only repeats the same removal of three platforms.
		shareService.getConfig().removePlatform(SHARE_MEDIA.DOUBAN,
				SHARE_MEDIA.QQ, SHARE_MEDIA.WEIXIN_CIRCLE);
	}

	/**
	 * 设置要分享的图片
	 */
	public void setShareImage(Bitmap bmp) {
		/* 设置图片分享 */
		shareService.setShareMedia(new UMImage(context, bmp));
	}

	/**
	 * 删除微信授权
	 */
	public void deleteWeixinAuth(SocializeClientListener listener) {
		// Each delete method passes one SHARE_MEDIA constant. The outcome reaches the caller
		// through the listener rather than a return value.
		shareService.deleteOauth(context, SHARE_MEDIA.WEIXIN, listener);
	}

	/**
	 * 添加微信授权
	 */
	public void authWeixin(UMAuthListener listener) {
		// Verification outcome is delivered to the listener. Nothing is returned here, so callers
		// must wait for the callback before relying on isWeixinAuthenticated.
		shareService.doOauthVerify(context, // Context
				SHARE_MEDIA.WEIXIN, // 平台名称
				listener // 认证监听器
				);
	}

	/**
	 * 设置要分享的文本内容
	 */
	public void setShareText(String shareText) {
		/* 设置分享文字 */
		shareService.setShareContent(shareText);
	}

	/**
	 * 设置平台分享顺序
	 */
	public void setPlatformOrder() {
		// This is called last in the constructor, so the order applies after the removals. It
		// lists seven platforms, starting with Sina.
		shareService.getConfig().setPlatformOrder(SHARE_MEDIA.SINA,
				SHARE_MEDIA.TENCENT, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.QZONE,
				SHARE_MEDIA.RENREN, SHARE_MEDIA.EMAIL, SHARE_MEDIA.SMS);
	}

	/**
	 * 删除QQ空间授权
	 */
	public void deleteQzoneAuth(SocializeClientListener listener) {
		shareService.deleteOauth(context, SHARE_MEDIA.QZONE, listener);
	}

	/**
	 * 添加QQ空间授权
	 */
	public void authQzone(UMAuthListener listener) {
		shareService.doOauthVerify(context, SHARE_MEDIA.QZONE, listener);
	}

	/**
	 * 打开分享窗口
	 */
	public void openShare() {
		// Whatever setShareText and setShareImage stored on the service before this call is what
		// the panel offers. The cast to Activity applies here too.
		shareService.openShare((Activity) context, false);
	}

	/**
	 * 删除新浪授权
	 */
	public void deleteSinaAuth(SocializeClientListener listener) {
		shareService.deleteOauth(context, SHARE_MEDIA.SINA, listener);
	}

	/**
	 * 添加新浪授权
	 */
	public void authSina(UMAuthListener listener) {
		shareService.doOauthVerify(context, SHARE_MEDIA.SINA, listener);
	}

	/**
	 * 删除腾讯授权
	 */
	public void deleteTencentAuth(SocializeClientListener listener) {
		shareService.deleteOauth(context, SHARE_MEDIA.TENCENT, listener);
	}

	/**
	 * 添加腾讯授权
	 */
	public void authTencent(UMAuthListener listener) {
		shareService.doOauthVerify(context, SHARE_MEDIA.TENCENT, listener);
	}

	/**
	 * 微信是否认证
	 */
	public boolean isWeixinAuthenticated() {
		// This only reads the stored authorization state and never starts verification. Call
		// authWeixin to obtain it.
		return OauthHelper.isAuthenticated(context, SHARE_MEDIA.WEIXIN);
	}

	/**
	 * 删除人人授权
	 */
	public void deleteRenrenAuth(SocializeClientListener listener) {
		shareService.deleteOauth(context, SHARE_MEDIA.RENREN, listener);
	}

	/**
	 * 添加人人授权
	 */
	public void authRenren(UMAuthListener listener) {
		shareService.doOauthVerify(context, SHARE_MEDIA.RENREN, listener);
	}

	/**
	 * QQ空间是否认证
	 */
	public boolean isQzoneAuthenticated() {
		return OauthHelper.isAuthenticated(context, SHARE_MEDIA.QZONE);
	}

	/**
	 * 新浪是否认证
	 */
	public boolean isSinaAuthenticated() {
		return OauthHelper.isAuthenticated(context, SHARE_MEDIA.SINA);
	}

	/**
	 * 腾讯是否认证
	 */
	public boolean isTencentAuthenticated() {
		return OauthHelper.isAuthenticated(context, SHARE_MEDIA.TENCENT);
	}

	/**
	 * 人人是否认证
	 */
	public boolean isRenrenAuthenticated() {
		return OauthHelper.isAuthenticated(context, SHARE_MEDIA.RENREN);
	}

}
