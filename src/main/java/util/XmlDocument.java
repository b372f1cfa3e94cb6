/*
 * Wraps one DOM Document for building a message and offers static helpers to parse bytes or text
 * and walk the result. Building goes through newElement, which creates an element, sets its
 * attribute pairs and appends it under the parent or the document. toString serializes the whole
 * document in the chosen encoding. The readers navigate with getChild and getNextSibling, which
 * skip non-element nodes, so whitespace and comments between elements do not disturb lookups.
 * Parse failures are printed and returned as null, and every reader treats a null node as absent,
 * so a chain of lookups on bad input ends in null rather than an exception.
 */
package util;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Builds and reads the XML of the control messages and local files over org.w3c.dom.
 * Built elements carry their values as attributes: addElement(parent, tag, k1, v1, ...) gives
 * &lt;tag k1="v1" .../&gt;, and addElement(parent, tag, text) gives &lt;tag&gt;text&lt;/tag&gt;.
 * The static readers take the value of a name from the attribute of that name, and return null
 * (or the default) for a null node or a missing value.
 */
public class XmlDocument {
	private final Document document;
	private String encoding = "UTF-8";

	public XmlDocument() {
		document = newBuilder().newDocument();
		document.setXmlStandalone(true);
	}

	private static DocumentBuilder newBuilder() {
		try {
			// Each call makes a fresh builder, since a DocumentBuilder is not meant to be shared
			// across threads.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void setEncoding(String encoding) {
		// The value goes into the XML declaration of toString's output; it defaults to UTF-8.
		this.encoding = encoding;
	}

	public Node createRoot(String tag, String... keyValues) {
		return newElement(null, tag, keyValues);
	}

	/**
	 * tagThenKv is the tag and then name/value pairs, or the tag and one text. A null parent
	 * means the document itself, so the element becomes the root.
	 */
	public Node addElement(Node parent, String... tagThenKv) {
		// A call with no arguments at all throws here, because the copy would need length -1.
		String[] keyValues = new String[tagThenKv.length - 1];
		System.arraycopy(tagThenKv, 1, keyValues, 0, keyValues.length);
		// Exactly one value after the tag is read as text, not as an attribute, so addElement(p,
		// "Name", "x") gives <Name>x</Name>; a single attribute pair needs setAttributes.
		if (keyValues.length == 1) {
			return addText(parent, tagThenKv[0], keyValues[0]);
		}
		return newElement(parent, tagThenKv[0], keyValues);
	}

	private Node newElement(Node parent, String tag, String[] keyValues) {
		Element element = document.createElement(tag);
		setAttributes(element, keyValues);
		// The DOM rejects a second element appended directly to the document, so a null parent
		// works only once per document.
		return (parent == null ? document : parent).appendChild(element);
	}

	public Node addText(Node parent, String tag, String text) {
		Node element = newElement(parent, tag, new String[0]);
		// A null text gives an empty element such as <tag/>.
		if (text != null) {
			element.appendChild(document.createTextNode(text));
		}
		return element;
	}

	/**
	 * Pairs whose value is null are skipped.
	 */
	public void setAttributes(Node node, String... keyValues) {
		// The loop bound drops a trailing key with no value.
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			// For example, ("A", "1", "B", null) sets only A="1".
			if (keyValues[i + 1] != null) {
				((Element) node).setAttribute(keyValues[i], keyValues[i + 1]);
			}
		}
	}

	public String toString() {
		return serialize(document, encoding);
	}

	public static String serialize(Node node, String charset) {
		try {
			// A new transformer is made per call, so serialize keeps no state between calls.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, charset);
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * This is the single point where a parse failure turns into null; the public parse methods
	 * pass that null on.
	 */
	private static Document parseSource(InputSource source) {
		try {
			return newBuilder().parse(source);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the document, whose first child is the root element; null when the text does not
	 * parse.
	 */
	public static Node parse(byte[] data, int offset, int length) {
		// Parsing from bytes lets the parser take the charset from the XML declaration, such as a
		// GBK document.
		return parseSource(new InputSource(new ByteArrayInputStream(data, offset, length)));
	}

	/**
	 * Returns the top-level nodes; null when the text does not parse.
	 */
	public static NodeList parse(String text) {
		Document doc = parseSource(new InputSource(new StringReader(text)));
		return doc == null ? null : doc.getChildNodes();
	}

	public static NodeList parseNodes(byte[] data, int offset, int length) {
		Node doc = parse(data, offset, length);
		return doc == null ? null : doc.getChildNodes();
	}

	public static Node getChild(Node node, String name) {
		// This returns the first element child of that name, stepping over text and comment
		// children.
		return node == null ? null : nextElement(node.getFirstChild(), name);
	}

	public static Node getNextSibling(Node node, String name) {
		return node == null ? null : nextElement(node.getNextSibling(), name);
	}

	/**
	 * The scan includes node itself, which is why getChild starts from the first child and
	 * getNextSibling from the next sibling.
	 */
	private static Node nextElement(Node node, String name) {
		for (; node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals(name)) {
				return node;
			}
		}
		return null;
	}

	/**
	 * Adds the child elements of that name to list and returns how many there are.
	 */
	public static int collectChildren(Node node, String name, Vector<Node> list) {
		int count = 0;
		// Matches are appended to whatever list already holds, and the count covers only this
		// call's additions.
		for (Node child = getChild(node, name); child != null; child = getNextSibling(child, name)) {
			list.add(child);
			count++;
		}
		return count;
	}

	/**
	 * First element of that name below node, depth first.
	 */
	public static Node findDescendant(Node node, String name) {
		// The search is pre-order: each element is tested before its subtree is searched, so a
		// shallower earlier match wins; node itself is never tested.
		for (Node child = node == null ? null : node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				if (child.getNodeName().equals(name)) {
					return child;
				}
				Node found = findDescendant(child, name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * The attribute of that name, or null.
	 */
	public static String getValue(Node node, String name) {
		// hasAttribute is checked because getAttribute returns "" for a missing attribute, which
		// would hide the difference between absent and empty.
		if (!(node instanceof Element) || !((Element) node).hasAttribute(name)) {
			return null;
		}
		return ((Element) node).getAttribute(name);
	}

	public static String getValueOrDefault(Node node, String name, String def) {
		String value = getValue(node, name);
		return value == null ? def : value;
	}

	/**
	 * The node's own text (its text children joined), or null when it has none.
	 */
	public static String getText(Node node) {
		StringBuilder sb = null;
		for (Node child = node == null ? null : node.getFirstChild(); child != null; child = child.getNextSibling()) {
			short type = child.getNodeType();
			if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
				// The builder is made only on the first text child, so a node with none gives null
				// rather than ""; text inside child elements is not included.
				sb = (sb == null ? new StringBuilder() : sb).append(child.getNodeValue());
			}
		}
		return sb == null ? null : sb.toString();
	}
}
