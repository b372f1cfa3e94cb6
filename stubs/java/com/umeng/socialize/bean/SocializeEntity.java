// Stand-in for the share SDK's SocializeEntity (not the real SDK); callers read nothing from it.
package com.umeng.socialize.bean;

public class SocializeEntity {
}
