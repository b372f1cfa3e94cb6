/*
 * Plain holder for an endpoint's type, ids, owner, result and XML node. toAddress renders it as
 * the device key, a colon, then optId.
 */
package app.device;

import org.w3c.dom.Node;

public class Endpoint {
	public String type;
	public String id;
	public String optId;
	public String owner;
	public int result;
	public Node node;

	/**
	 * Example: formatAddress("n1", "IA", "3", "x") gives "IA(n1-3):x".
	 */
	public static String formatAddress(String owner, String type, String id,
			String optId) {
		return String.format("%s:%s", new Object[] {
				Device.formatKey(owner, type, id), optId });
	}

	public String toAddress() {
		return formatAddress(this.owner, this.type, this.id, this.optId);
	}
}
