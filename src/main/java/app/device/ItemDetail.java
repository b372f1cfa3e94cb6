/*
 * Mutable text fields describing a DeviceItem, tied to the item that created them.
 */
package app.device;

public class ItemDetail
{
	final DeviceItem owner;
	public String value;
	public String address;
	public int id;
	public String nameText;
	public String extra;
	public String description;

	public ItemDetail(DeviceItem owner)
	{
		this.owner = owner;
	}
}
