/*
 * Callback for device state changes; StreamFetcher retries after a failure only when it returns 1.
 */
package app.device;

public interface StatusHandler {
	int onStatus(Device device, byte state, int reason);
}
