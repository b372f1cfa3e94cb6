// Stand-in for the share SDK's RequestType (not the real SDK).
package com.umeng.socialize.controller;

public enum RequestType {
	SOCIAL
}
