/*
 * A Device whose type string is set to "WM" when it is built.
 */
package app.device;

public class WmModule extends Device
{
	public WmModule()
	{
		type = "WM";
	}
}
