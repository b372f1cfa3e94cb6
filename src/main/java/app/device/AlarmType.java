/*
 * The three alarm kinds a DeviceItem can record in its alarmKind field.
 */
package app.device;

public enum AlarmType
{
	Notify, Alarm, Unkown
}
