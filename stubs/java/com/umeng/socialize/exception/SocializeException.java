// Stand-in for the share SDK's SocializeException (not the real SDK).
package com.umeng.socialize.exception;

public class SocializeException extends Exception {
}
