/*
 * Callback that receives a DeviceItem together with the CrClient it came from.
 */
package app.device;

public interface ItemListener
{
	public void onItem(CrClient manager, DeviceItem item);
}
