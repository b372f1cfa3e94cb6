/*
 * Interface through which a Device reports that it is ready, sends integer status codes and passes
 * on incoming byte buffers.
 */
package app.device;

import java.nio.ByteBuffer;

public abstract interface Callback {
	public abstract boolean onReady(Device device);

	public abstract void onStatus(Device device, int status);

	public abstract int onData(Device device, ByteBuffer buffer);
}
