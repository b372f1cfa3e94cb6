/*
 * Stream settings for one Device, with defaults of transcode mode, H264, CIF, bitrate 256 and
 * frame rate 8. The owner is fixed at construction.
 */
package app.device;

public class TargetInfo {
	final Device owner;
	public String mode = "TRANSCODE";
	public boolean enabled = false;
	public String codec = "H264";
	public Resolution resolution = Resolution.CIF;
	public int bitrate = 256;
	public int frameRate = 8;

	public TargetInfo(Device host) {
		this.owner = host;
	}
}
