// Stand-in for the share SDK's UMServiceFactory (not the real SDK): every call makes a new service.
package com.umeng.socialize.controller;

public class UMServiceFactory {
	public static UMSocialService getUMSocialService(String descriptor, RequestType type) {
		return new UMSocialService();
	}
}
