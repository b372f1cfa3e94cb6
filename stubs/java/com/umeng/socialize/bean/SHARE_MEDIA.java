// Stand-in for the share SDK's SHARE_MEDIA (not the real SDK): the share platforms.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	DOUBAN, QQ, WEIXIN_CIRCLE, WEIXIN, QZONE, SINA, TENCENT, RENREN, EMAIL, SMS
}
