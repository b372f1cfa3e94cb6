/*
 * Told about a device and the numeric state it has moved to.
 */
package app.device;

public interface StateListener
{
	public void onStateChanged(Device device, byte state);
}
