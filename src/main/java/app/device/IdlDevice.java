/*
 * Device subtype whose type, and so its key prefix, is "IDL".
 */
package app.device;

public class IdlDevice extends Device {
	public IdlDevice() {
		this.type = "IDL";
	}
}
