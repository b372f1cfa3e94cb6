/*
 * Two modes an OA device can be in; OaDevice starts in Call.
 */
package app.device;

public enum CallMode {
	Call, Talk
}
