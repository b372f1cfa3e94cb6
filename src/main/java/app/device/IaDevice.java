/*
 * Device subtype whose type, and so its key prefix, is "IA".
 */
package app.device;

public class IaDevice extends Device {
	public IaDevice() {
		this.type = "IA";
	}
}
