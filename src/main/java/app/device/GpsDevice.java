/*
 * Device of type "GPS" that keeps a bounded list of recent samples, which it clears on cancel.
 */
package app.device;

import gps.Sample;
import java.util.ArrayList;
import java.util.List;

public class GpsDevice extends Device {
	private ArrayList samples = null;

	public GpsDevice() {
		this.type = "GPS";

		this.samples = new ArrayList();
	}

	public void addSample(Sample sample) {
		// A sample added at size 21 first drops the oldest, so the list holds at most 21 samples.
		// getSamples returns this same list.
		if (this.samples.size() > 20) {
			this.samples.remove(0);
		}
		this.samples.add(sample);
	}

	public void cancel() {
		super.cancel();
		synchronized (this) {
			this.samples.clear();
			return;
		}
	}

	public List<Sample> getSamples() {
		return this.samples;
	}
}
