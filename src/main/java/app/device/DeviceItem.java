/*
 * Plain holder for one device item, whose ItemDetail is created pointing back to it.
 */
package app.device;

import org.w3c.dom.Node;

public class DeviceItem
{
	public int type;
	public Node node;
	public ItemDetail detail = new ItemDetail(this);
	public AlarmType alarmKind;
	public String name;
}
