/*
 * Three speed levels that an ODL device maps to status values 0, 1 and 2.
 */
package app.device;

public enum SpeedLevel {
	High, Low, Pulse
}
