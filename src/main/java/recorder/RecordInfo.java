/*
 * Describes one recording and stores it as a small XML file at filePath. save writes a Config root
 * with Type, Path, a Res group (PUID, ResType, ResIdx), StartTime, EndTime and Reason.
 * updateEndTime later reads the file back, replaces only the EndTime text, and writes the Config
 * element out again. The two methods must agree on the layout, because updateEndTime only finds
 * EndTime as a direct child of a top-level Config element.
 */
package recorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import util.XmlDocument;

public class RecordInfo {
	public RecordType type;
	public String puid;
	public String resType;
	/**
	 * The default of -1 is what save writes when no index was assigned.
	 */
	public int resIdx = -1;
	public long startTime, endTime;
	public List reasons = new ArrayList<String>();
	public String filePath;
	public String recordPath;

	/**
	 * Items are separated by commas with none trailing. For example, ["motion","alarm"] becomes
	 * "motion,alarm" and an empty list becomes "". Every element must be a String, or the cast
	 * throws ClassCastException.
	 */
	public static String join(List reasons) {
		StringBuilder builder = new StringBuilder();
		for (Iterator iterator = reasons.iterator(); iterator.hasNext();) {
			String str = (String) iterator.next();
			builder.append(str);
			if (iterator.hasNext()) {
				builder.append(',');
			}
		}
		return builder.toString();
	}

	public int save() {
		int error = 0;
		File source = new File(filePath);

		try {
			XmlDocument doc = new XmlDocument();
			// The array alternates names with values. Time carries startTime formatted with
			// SimpleDateFormat in the default time zone.
			Node root = doc.createRoot("Config", new String[] {
					"Time",
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
							.format(new Date(startTime)), "Maker", "Robin",
					"Version", "1.0" });

			// type must be set. A null value throws NullPointerException, which escapes because
			// only IOException is caught.
			doc.addElement(root, "Type", type.name());
			doc.addElement(root, "Path", recordPath);

			Node resNode = doc.addElement(root, new String[] { "Res" });

			doc.addElement(resNode, "PUID", puid);
			doc.addElement(resNode, "ResType", resType);
			doc.addElement(resNode, "ResIdx", resIdx + "");

			// Start and end times are stored as raw epoch milliseconds, unlike the formatted Time
			// value.
			doc.addElement(root, "StartTime", startTime + "");
			doc.addElement(root, "EndTime", endTime + "");
			doc.addElement(root, "Reason", join(reasons));

			FileOutputStream fos = new FileOutputStream(source);
			fos.write(doc.toString().getBytes());
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			// Any IOException becomes 65538. StreamRecorder.start then skips opening the writer.
			error = 65538;
		}

		return error;
	}

	public void updateEndTime(long newTime) {
		// The field is updated before any file I/O, so it holds the new value even if rewriting
		// the file fails.
		endTime = newTime;

		File file = new File(filePath);
		// The whole file is read into memory in 1 KB chunks before it is parsed.
		byte[] bufBytes = new byte[1024];

		try {
			FileInputStream fis = new FileInputStream(file);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();

			while (true) {
				int read = fis.read(bufBytes);
				if (read == -1) {
					break;
				}

				stream.write(bufBytes, 0, read);
			}

			fis.close();

			NodeList nodes = XmlDocument.parse(new String(stream.toByteArray(),
					"UTF-8"));
			if (nodes != null) {

				int found = 0;
				for (int i = 0; i < nodes.getLength(); i++) {
					Node node = nodes.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE
							&& node.getNodeName().equals("Config")) {

						for (Node n = node.getFirstChild(); n != null; n = n
								.getNextSibling()) {
							if ((n instanceof Element)
									&& "EndTime".equals(n.getNodeName())) {
								// The first child of EndTime must be a text node. save always
								// gives it one because it writes a number.
								n.getFirstChild().setNodeValue(
										String.valueOf(endTime));
								found = 1;
								break;
							}
						}

						// Only the first matching Config element is written back. If no EndTime is
						// found, the file is left unchanged.
						if (found == 1) {
							String str = XmlDocument.serialize(node, "UTF-8");
							FileWriter fileWriter = new FileWriter(file);
							fileWriter.write(str);
							fileWriter.close();
							return;
						}
					}
				}
			}
		} catch (FileNotFoundException e) {
			// Errors are printed and swallowed, so callers get no signal that the update failed.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
