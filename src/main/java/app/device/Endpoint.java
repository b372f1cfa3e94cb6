package app.device;

import org.w3c.dom.Node;

public class Endpoint {
	public String type;
	public String id;
	public String value;
	public String kind;
	public int index;
	public Node node;

	/**
	 * Example: formatAddress("n1", "IA", "3", "x") gives "IA(n1-3):x"; kind fills the owner slot
	 * of the key.
	 */
	public static String formatAddress(String kind, String type, String id,
			String value) {
		return String.format("%s:%s", new Object[] {
				Device.formatKey(kind, type, id), value });
	}

	public String toAddress() {
		return formatAddress(this.kind, this.type, this.id, this.value);
	}
}
