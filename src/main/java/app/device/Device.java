/*
 * Abstract Target for a single stream source, keyed as TYPE(owner-number), where the owner is the
 * PUID of a SelfTarget parent. run asks a CrClient for a stream and sets state 1 or 2. connect
 * opens a DataChannel and sets state 3, resume drives that channel's events, and cancel closes the
 * channel and returns state to 0. run also stamps lastAccess, which isStale measures against a
 * 10-second window. Static helpers read single bytes at fixed offsets of a buffer and build or
 * split device keys.
 */
package app.device;

import datachannel.DataChannel;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

public abstract class Device extends Target {
	private transient TargetInfo config = new TargetInfo(this);
	protected transient byte state;
	protected transient long lastAccess;
	protected transient String host;
	protected transient int port;
	protected transient String path;
	protected transient DataChannel transfer;
	transient Callback handler;

	/**
	 * Reads the byte at absolute index 4 without moving the buffer position. If the buffer is too
	 * short, get throws and (byte) 255 is kept, which widens to -1. Stored bytes of 128 or more
	 * also come back negative.
	 */
	public static int readHeaderByte(ByteBuffer buf) {
		int pos = 4;

		byte header = (byte) 255;
		try {
			header = buf.get(pos);
		} catch (Exception e) {
		}

		return header;
	}

	/**
	 * Example: formatKey("n1", "IA", "3") gives "IA(n1-3)".
	 */
	public static String formatKey(String owner, String type, String number) {
		return String.format("%s(%s-%s)", new Object[] { type, owner, number });
	}

	/**
	 * True only when the byte at absolute index 16 equals 1. A buffer shorter than 17 bytes gives
	 * false.
	 */
	public static boolean readFlag(ByteBuffer buf) {
		int pos = 16;

		boolean flag = false;

		try {
			flag = buf.get(pos) == 1;
		} catch (Exception e) {
			return false;
		}

		return flag;
	}

	// Extracts the owner part of a key of the form TYPE(owner-number).
	public static String parseOwner(String endpointId) {
		// Example: "IA(n1-3)" gives "n1". An owner or number that holds a '-' gives more than two
		// parts, so the result is null. A string with no parentheses makes substring throw.
		String t = endpointId.substring(endpointId.indexOf('(') + 1,
				endpointId.indexOf(')'));

		String[] data = t.split("-");
		if (data.length != 2) {
			return null;
		}
		return data[0];
	}

	public int execute(CrClient client, ResponseCallback callback) {
		return run(client, null, callback);
	}

	/**
	 * lastAccess is stamped before the request, so isStale counts from the last attempt, even a
	 * failed one. The config argument goes to the client, and the config field is left unchanged.
	 * On status 0 the state is 1 when a callback is given and 2 when it is not.
	 */
	public int run(CrClient client, TargetInfo config, ResponseCallback callback) {
		this.lastAccess = System.currentTimeMillis();

		if (client == null)
			client = CrClient.getInstance();
		int status = client.requestStream(this, config, callback);

		if (status == 0) {
			this.state = (callback == null ? (byte) 2 : (byte) 1);
		}

		return status;
	}

	public String getKey() {
		return formatKey(getOwnerName(), this.type, this.number);
	}

	public void setConfig(TargetInfo config) {
		this.config = config;
	}

	public void setHandler(Callback handler) {
		this.handler = handler;
	}

	public void setConnection(String host, int port, String path) {
		this.host = host;
		this.port = port;
		this.path = path;
	}

	public int connect(Callback handler) {
		int status = 0;
		// The channel is stored even when connect fails, but only status 0 moves state to 3.
		// cancel closes a channel only in state 3.
		DataChannel channel = new DataChannel(this);

		status = channel.connect(handler);
		if (status == 0) {
			this.state = 3;
		}
		this.transfer = channel;

		return status;
	}

	public void reset() {
	}

	public boolean equals(Object other) {
		Target device = (Target) other;
		if ((device == null) || (!this.type.equals(device.type)))
			return false;
		return getKey().equals(((Device) other).getKey());
	}

	public Target findByPath(String path) {
		return null;
	}

	/**
	 * Searches the parent's children for one of the given type with this device's number. It can
	 * return this device when the type matches its own. It returns null when there is no parent.
	 */
	public Device findSameDevice(String type) {
		Target father = getParent();
		if (father != null) {
			Iterator it = father.getChildren().iterator();
			while (it.hasNext()) {
				Target sibling = (Target) it.next();
				if ((sibling.type.equals(type))
						&& (sibling.number.equals(this.number)))
					return (Device) sibling;
			}
		} else {
			Logger.getLogger("ClientNode").info("no father !");
		}

		return null;
	}

	/**
	 * Needs a non-null parent; the device is enabled only when its parent is and its own flag is
	 * "1".
	 */
	public boolean isEnabled() {
		return parent.isEnabled() && enabled.equals("1");
	}

	public boolean isVisible() {
		return parent.isVisible();
	}

	public boolean isContainer() {
		return true;
	}

	/**
	 * The owner comes from a SelfTarget parent's PUID; otherwise the literal "NULL" goes into the
	 * key.
	 */
	public String getOwnerName() {
		return (parent instanceof SelfTarget) ? ((SelfTarget) parent)
				.getPuid() : "NULL";
	}

	public boolean isGps() {
		return this instanceof app.device.GpsDevice;
	}

	public String getHost() {
		return this.host;
	}

	public int getPort() {
		return this.port;
	}

	public String getPath() {
		return this.path;
	}

	/**
	 * Walks from the parent up to the root. At each level it takes that ancestor's CSU-model SELF
	 * peers and collects their children of type "SC" as ScaleSource.
	 */
	public ArrayList getSubChannels() {
		Target d = getParent();
		ArrayList list = new ArrayList();
		while (d != null) {
			Iterator it = d.findPeers("CSU", false).iterator();
			while (it.hasNext()) {
				SelfTarget self = (SelfTarget) it.next();
				for (Device dd : (ArrayList<Device>) self.getChildren()) {
					if (dd.type == "SC") {
						ScaleSource ss = (ScaleSource) dd;
						list.add(ss);
					}
				}
			}
			d = d.getParent();
		}
		return list;
	}

	public byte getState() {
		return this.state;
	}

	public TargetInfo getConfig() {
		return this.config;
	}

	public int resume() {
		// Needs a channel stored by connect; with no transfer this throws.
		int ret = this.transfer.processEvents();
		if (ret == 0) {
			this.state = 3;
		}
		return ret;
	}

	/**
	 * Only state 3 holds an open channel to close. Every state ends at 0.
	 */
	public void cancel() {
		switch (this.state) {
		case 3:
			if (this.transfer != null) {
				this.transfer.close();
				this.transfer = null;
			}
			break;
		case 1:
		}

		this.state = 0;
	}

	/**
	 * A device that was never run counts as stale. Example: run at time t is still fresh at t+9999
	 * ms and stale at t+10000 ms.
	 */
	public boolean isStale() {
		return (this.lastAccess == 0L)
				|| (System.currentTimeMillis() - this.lastAccess >= 10000L);
	}
}
