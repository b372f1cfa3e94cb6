/*
 * The bytes are read as ISO-8859-1, which maps each byte to one char, so an ASCII XML declaration
 * reads the same whatever the real encoding is.
 */
package c;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the charset of XML text in a byte range.
 */
public class CharsetUtil {
	private static final Pattern ENCODING = Pattern.compile("<\\?xml[^>]*encoding=[\"']([A-Za-z0-9._:-]+)[\"']");

	/**
	 * Returns the encoding named in the range's XML declaration, else "UTF-8".
	 */
	public static String detectCharset(byte[] data, int offset, int length) {
		Matcher m = ENCODING.matcher(new String(data, offset, length, StandardCharsets.ISO_8859_1));
		// Only the first declaration counts. For example, encoding='ISO-8859-1' yields ISO-8859-1,
		// and text with no declaration yields UTF-8.
		return m.find() ? m.group(1) : "UTF-8";
	}
}
