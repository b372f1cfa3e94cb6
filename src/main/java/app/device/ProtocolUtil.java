/*
 * Static helpers for an XML-over-binary protocol, sharing no state. findMsgNode and parseResponse
 * turn a packet body into its Msg element. checkResponse, checkResponseCodes and checkOptResponse
 * then walk Cmd and DstRes and turn error text into an int code. The build methods assemble
 * request messages. The parse methods turn response nodes or binary record files into Target and
 * MediaTarget objects. Results come back through one-element arrays (Node[], byte[][], long[])
 * next to an int status in which 0 means success.
 */
package app.device;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import c.CharsetUtil;
import c.DebugLog;
import protocol.PacketHeader;
import util.FileUtils;
import util.XmlDocument;

public class ProtocolUtil
{
	/**
	 * Returns 0 and puts the decoded bytes in value[0]. Returns -1 for a null input and -2 when
	 * Base64 decoding throws; in both cases value[0] is left untouched.
	 */
	public static int decodeString(String encoded, byte[][] value)
	{
		int code = 0;
		
		if (encoded != null)
		{
			try
			{
				value[0] = util.Base64.decode(encoded.toCharArray());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				code = -2;
			}
		}
		else
		{
			code = -1;
		}
		
		return code;
	}
	
	/**
	 * Skips the header length chosen by headered and stores the Msg element in values[0], then
	 * checks it with checkResponse against idRef. Returns 16388 when there is no Msg. Otherwise it
	 * returns checkResponse's code, and on success values[0] has become the Param node.
	 */
	public static int parseResponse(boolean headered, byte[] data, int offset, int length, Node[] values, String idRef)
	{
		Node node = findMsgNode(headered ? PacketHeader.EXTENDED_LENGTH : PacketHeader.LENGTH, data, offset, length);
	
		if (node == null)
		{
			return 16388;
		}
		
		values[0] = node;
		
		return checkResponse(values, idRef);
	}
	
	/**
	 * The result code is the int at byte 0; readLength reads the int at byte 4 with the same flag.
	 */
	public static int readResultCode(byte[] data)
	{
		return FileUtils.readInt(data, 0, false);
	}

	/**
	 * id is wrapped in a fresh array, so an OptID adopted for a null id is not handed back to the
	 * caller.
	 */
	public static int checkResponse(Node[] nodeRef, String id)
	{
		return checkResponseCodes(nodeRef, new String[] { id });
	}

	/**
	 * code starts at 16388 and keeps that value when Cmd, NUErrorCode, DstRes or ErrorCode is
	 * missing, when OptID does not match, or when the text does not parse. A numeric non-zero code
	 * comes back as parsed: NUErrorCode "5" returns 5.
	 */
	public static int checkResponseCodes(Node[] nodeRef, String[] idRef)
	{
		int code = 16388;
		String text;
		Node cmd = XmlDocument.getChild(nodeRef[0], "Cmd");

		if (cmd != null)
		{
			text = XmlDocument.getValue(cmd, "NUErrorCode");

			if (text != null)
			{
				if (!text.equals("0"))
				{
					try
					{
						code = Integer.parseInt(text);
					}
					catch (NumberFormatException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					Node result = XmlDocument.getChild(cmd, "DstRes");

					if (result != null)
					{
						String id = XmlDocument.getValue(result, "OptID");

						// With idRef[0] null, the first OptID seen is stored there, so later calls
						// sharing the array accept only that ID.
						if (idRef[0] != null)
						{
							if (!idRef[0].equals(id))
							{
								return code;
							}
						}
						else
						{
							idRef[0] = id;
						}

						text = XmlDocument.getValue(result, "ErrorCode");

						if (text != null)
						{
							if (!text.equals("0"))
							{
								try
								{
									code = Integer.parseInt(text);
								}
								catch (NumberFormatException e)
								{
									e.printStackTrace();
								}
							}
							else
							{
								// On success nodeRef[0] is replaced by the Param child, which is
								// null if the reply has none.
								nodeRef[0] = XmlDocument.getChild(result, "Param");
								code = 0;
							}
						}
					}
				}
			}
		}

		return code;
	}
	
	public static int readLength(byte[] data)
	{
		return FileUtils.readInt(data, 4, false);
	}
	
	/**
	 * Unlike checkResponseCodes, Cmd is found at any depth and OptID is read from Cmd itself, with
	 * no DstRes step. A null idRef accepts any ID, and on success nodeRef[0] becomes the Cmd node,
	 * not Param.
	 */
	public static int checkOptResponse(Node[] nodeRef, String idRef)
	{
		int code = 16388;
		String text;
		Node cmd = XmlDocument.findDescendant(nodeRef[0], "Cmd");

		if (cmd != null)
		{
			text = XmlDocument.getValue(cmd, "NUErrorCode");

			if (text != null)
			{
				if (!text.equals("0"))
				{
					try
					{
						code = Integer.parseInt(text);
					}
					catch (NumberFormatException e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					String id = XmlDocument.getValue(cmd, "OptID");
					
					if (idRef == null || idRef.equals(id))
					{
						nodeRef[0] = cmd;
						code = 0;
					}
				}
			}
		}

		return code;
	}
	
	/**
	 * Depth-first search, where the first hit wins. ref "0" matches only this zone, and only when
	 * isNode() is false; the children are not searched for it. ref must not be null.
	 */
	public static ChannelGroup findChild(ChannelGroup zone, String ref)
	{
		if (ref.equals("0"))
		{
			if (!zone.isNode())
			{
				return zone;
			}
		}
		else if (ref.equals(zone.minor))
		{
			return zone;
		}
		else
		{
			// Children that are not ChannelGroup are skipped rather than searched.
			ArrayList children = zone.getChildren();
			
			for (int i = 0, size = children.size(); i < size; i++)
			{
				Target domain = (Target) children.get(i);
				
				if (domain instanceof ChannelGroup)
				{
					ChannelGroup child = findChild((ChannelGroup) domain, ref);
					
					if (child != null)
					{
						return child;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Picks Chinese text when the default locale's language is "zh" and English otherwise. Only
	 * type 65572 (snapshots) and type 65556 (recordings) with reasons 0 to 4 have text. Any other
	 * pair gives null, which parseRecordFile stores as the record type.
	 */
	private static String describeRecordType(int type, byte reason)
	{
		boolean chExists = Locale.getDefault().getLanguage().equals("zh");

		if (chExists)
		{
			switch (type)
			{
				case 65572:
				{
					switch (reason)
					{
						case 0:
						{
							return "前端计划抓拍";
						}
						case 1:
						{
							return "手动抓拍";
						}
						case 2:
						{
							return "联动抓拍(发生报警)";
						}
						case 3:
						{
							return "联动抓拍(侦测到移动)";
						}
						case 4:
						{
							return "联动抓拍(视频信号丢失)";
						}
						default:
						{
							return null;
						}
					}
				}
				case 65556:
				{
					switch (reason)
					{
						case 0:
						{
							return "前端计划录像";
						}
						case 1:
						{
							return "手动录像";
						}
						case 2:
						{
							return "联动录像(发生报警)";
						}
						case 3:
						{
							return "联动录像(侦测到移动)";
						}
						case 4:
						{
							return "联动录像(视频信号丢失)";
						}
						default:
						{
							return null;
						}
					}
					
				}
				
				default:
				{
					return null;
				}
			}
		}
		else
		{
			switch (type)
			{
				case 65572:
				{
					switch (reason)
					{
						case 0:
						{
							return "front-end schedule snapshot";
						}
						case 1:
						{
							return "manual snapshot";
						}
						case 2:
						{
							return "alarm occurs";
						}
						case 3:
						{
							return "motion detected";
						}
						case 4:
						{
							return "video signal lost";
						}
						default:
						{
							return null;
						}
					}
				}
				case 65556:
				{
					switch (reason)
					{
						case 0:
						{
							return "front-end schedule record";
						}
						case 1:
						{
							return "manual record";
						}
						case 2:
						{
							return "alarm occurs";
						}
						case 3:
						{
							return "motion detected";
						}
						case 4:
						{
							return "video signal lost";
						}
						default:
						{
							return null;
						}
					}
					
				}
				
				default:
				{
					return null;
				}				
			}
		}
	}
	
	/**
	 * Reads length-headerSize bytes starting at offset+headerSize. The charset is detected over
	 * the whole packet, header included. Returns the first top-level node named Msg that is an
	 * element. If there is none, it logs the text through DebugLog and returns null; a charset
	 * failure also returns null.
	 */
	protected static Node findMsgNode(int headerSize, byte[] data, int offset, int length)
	{
		String content;
		try
		{
			content = FileUtils.readStringWithCharset(data,
				offset + headerSize, length - headerSize, CharsetUtil.detectCharset(data, offset,
						length));
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
			return null;
		}
		
		// Each decoded body goes to the client log before parsing, whether or not it parses.
		CrClient.log.write(content);

		NodeList list;
		Node msgNode = null;
		list = XmlDocument.parse(content);
		
		if (list != null)
		{
			for (int i = 0, size = list.getLength(); i < size; i++)
			{
				msgNode = list.item(i);

				short nodeType = msgNode.getNodeType();

				if (msgNode.getNodeName().equals("Msg"))
				{
					if (nodeType == 1)// element node
					{
						break;
					}
				}

				// Clearing here keeps a non-element Msg, or the last node checked, from being
				// returned.
				msgNode = null;
			}
		}
		
		if (msgNode == null)
		{
			DebugLog.record(content);
		}

		return msgNode;
	}
	
	/**
	 * Builds Msg (Name CUCommonMsgReq, DomainRoad action), then Cmd (Type, Prio from optId, EPID),
	 * then DstRes (Type paramName, Idx resId, OptID reqId). It returns DstRes so callers can add
	 * parameters under it. Note that optId fills Prio, while reqId fills OptID.
	 */
	public static Node buildCommonMsgFull(XmlDocument doc, String action,
			int optId, String epId, String cmdType, String reqId,
			String paramName, int resId)
	{
		Node msg = doc.createRoot("Msg", "Name", "CUCommonMsgReq", "DomainRoad", action);
		Node cmd = doc.addElement(msg, "Cmd", "Type", cmdType, "Prio", String.valueOf(optId), "EPID", epId);
		return doc.addElement(cmd, "DstRes", "Type", paramName, "Idx", String.valueOf(resId), "OptID", reqId);
	}

	public static Node buildCommonMsg(XmlDocument doc, String action,
			int optId, String epId, String reqId, String paramName, int resId)
	{
		return buildCommonMsgFull(doc, action, optId, epId, "CTL", reqId, paramName, resId);
	}
	
	/**
	 * Cmd carries Type CTL and OptID itself, with no DstRes. A priority of -1 passes null for Prio
	 * instead of a number. Cmd is returned for further children.
	 */
	public static Node buildCustomMsg(XmlDocument doc, int priority, String epId, String reqId)
	{
		Node msg = doc.createRoot("Msg", "Name", "CUCustomMsgReq");
		Node cmd = doc.addElement(msg, "Cmd", "Type", "CTL", "OptID", reqId);
		doc.setAttributes(cmd, "Prio", priority == -1 ? null : String.valueOf(priority), "EPID", epId);
		
		return cmd;
	}
	
	/**
	 * Type, description and index each accept two tag names: Type or ResType, Description or Desc,
	 * Idx or ResIdx. SELF copies the fields onto parent itself. Each of the ten listed codes adds
	 * a new Target of its class as a child; other codes are ignored. For example, Type "IV" with
	 * Name "cam1" adds a VideoChannel named cam1.
	 */
	public static void parseResource(SelfTarget parent, Node resource)
	{
		String type = XmlDocument.getValue(resource, "Type");
		
		if (type == null)
		{
			type = XmlDocument.getValue(resource, "ResType");
		}
		
		if (type != null)
		{
			String name = XmlDocument.getValue(resource, "Name");
			String fullName = XmlDocument.getValue(resource, "Description");
			
			if (fullName == null)
			{
				fullName = XmlDocument.getValue(resource, "Desc");
			}

			String number = XmlDocument.getValue(resource, "Idx");
			
			if (number == null)
			{
				number = XmlDocument.getValue(resource, "ResIdx");
			}

			String enabled = XmlDocument.getValue(resource, "Enable");

			if (type.equals("SELF"))
			{
				parent.name = name;
				parent.fullName = fullName;
				parent.number = number;
				parent.enabled = enabled;
			}
			else
			{
				Target child = null;
				
				if (type.equals("PTZ"))
				{
					child = new PtzDevice();
				}
				else if (type.equals("IV"))
				{
					child = new VideoChannel();
				}
				else if (type.equals("IA"))
				{
					child = new IaDevice();
				}
				else if (type.equals("OA"))
				{
					child = new OaDevice();
				}
				else if (type.equals("SC"))
				{
					child = new ScaleSource();
				}
				else if (type.equals("SG"))
				{
					child = new PlaybackSource();
				}
				else if (type.equals("GPS"))
				{
					child = new GpsDevice();
				}
				else if (type.equals("ODL"))
				{
					child = new OdlDevice();
				}
				else if (type.equals("IDL"))
				{
					child = new IdlDevice();
				}
				else if (type.equals("WM"))
				{
					child = new WmModule();
				}
				
				if (child != null)
				{
					child.name = name;
					child.fullName = fullName;
					child.number = number;
					child.enabled = enabled;
					// Children take the parent's visible value; none is read from the resource.
					child.visible = parent.visible;
					parent.addChild(child);
				}
			}
		}
	}

	/**
	 * Only a SELF resource whose ModelType is ENC, WENC or CSU becomes a SelfTarget; every other
	 * resource is ignored.
	 */
	public static void parseDevice(Domain domain, Node resource)
	{
		String resType = XmlDocument.getValue(resource, "ResType");

		if (resType != null && resType.equals("SELF"))
		{
			String modelType = XmlDocument.getValue(resource, "ModelType");

			if (modelType != null
					&& (modelType.equals("ENC") || modelType.equals("WENC") || modelType.equals("CSU")))
			{
				SelfTarget self = new SelfTarget();
				
				if (modelType.equals("ENC"))
				{
					modelType = "ENC";
				}
				else if (modelType.equals("WENC"))
				{
					modelType = "WENC";
				}
				else if (modelType.equals("CSU"))
				{
					modelType = "CSU";
				}
				
				// title is the node's own text; visible comes from Online and imported from
				// Immitted.
				self.title = XmlDocument.getText(resource);
				self.number = XmlDocument.getValue(resource, "ResIdx");
				self.name = XmlDocument.getValue(resource, "Name");
				self.fullName = XmlDocument.getValue(resource, "Description");
				self.enabled = XmlDocument.getValue(resource, "Enable");
				self.visible = XmlDocument.getValue(resource, "Online");
				self.imported = XmlDocument.getValue(resource, "Immitted");
				self.modelName = XmlDocument.getValue(resource, "ModelName");
				self.modelType = modelType;
				self.manufacturerId = XmlDocument.getValue(resource, "ManufactureID");
				self.hardwareVersion = XmlDocument.getValue(resource, "HardwareVersion");
				self.softwareVersion = XmlDocument.getValue(resource, "SoftwareVersion");
				self.longitude = XmlDocument.getValue(resource, "Longitude");
				self.latitude = XmlDocument.getValue(resource, "Latitude");
				String remark = XmlDocument.getValueOrDefault(resource, "Remark", null);
				
				// Remark is Base64 text decoded with the platform charset. If decoding fails, self.remark
				// stays unset and the device is still added.
				if (remark != null)
				{
					try
					{
						self.remark = new String(util.Base64.decode(remark.toCharArray()));
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				
				domain.replaceOrAddChild(self);
			}
		}
	}
	
	/**
	 * Appends one MediaTarget built from an XML result. type is the Reason element's text if
	 * present; puid, resType and resIdx come from the caller.
	 */
	public static void parseRecord(String puid, String resType, int resIdx, List records,
			Node results)
	{
		MediaTarget item = new MediaTarget();
		item.name = XmlDocument.getValue(results, "Name");
		item.url = XmlDocument.getValue(results, "Path");
		item.size = XmlDocument.getValue(results, "Size");
		item.beginTime = XmlDocument.getValue(results, "BeginTime");
		item.endTime = XmlDocument.getValue(results, "EndTime");
		item.puid = puid;
		item.resIdx = resIdx;
		item.resType = resType;
		Node node = XmlDocument.getChild(results, "Reason");
		
		if (node != null)
		{
			item.type = XmlDocument.getText(node);
		}
		
		records.add(item);
	}

	// Reads fixed-size binary records after a 12-byte header; an entry with a zero
	// begin time ends the list and carries the next position in nextRef[0].
	public static boolean parseRecordFile(String puid, String resType,
			int resIdx, List records, int type, byte[] body, long[] nextRef)
	{
		int total = body.length;
		int offset = 12;

		// Fewer than 12 bytes cannot hold the header, so false is returned and nothing is read.
		if (total < offset)
		{
			return false;
		}

		int dataLen = total - offset;
		// The int at byte 8 is the stride between records. It must cover the fixed layout: 12
		// bytes for 65556, 8 for 65572, 1 otherwise. A smaller stride returns false.
		int size = FileUtils.readInt(body, 8, false);
		int minSize = type == 65556 ? 12 : (type == 65572 ? 8 : 1);

		if (size < minSize)
		{
			return false;
		}

		// Bytes short of a whole record are ignored: a 62-byte body with stride 12 gives 50 / 12 =
		// 4 records. Other types read nothing and return true.
		int recordCount = dataLen / size;
		boolean hasNext = true;

		if (type == 65556)
		{
			for (int c = 0; c < recordCount; c++)
			{
				int pos = c * size + offset;
				// The layout is begin (4), end (4), flux (2), reason (1) and one unused byte,
				// which makes 12. Any wider stride is skipped by starting each record at c * size.
				int beginTime = FileUtils.readInt(body, pos, false);
				pos += 4;

				if (beginTime == 0)
				{
					hasNext = false;
					nextRef[0] = FileUtils.readInt(body, pos, false);
					break;
				}

				int endTime = FileUtils.readInt(body, pos, false);
				pos += 4;
				int flux = FileUtils.readShort(body, pos, false);
				pos += 2;
				byte reason = body[pos];
				pos += 1;
				pos += 1;

				if ((pos - offset - 4) % size != 0)
				{
					System.out.println("pos : " + pos);
				}
				
				// Begin time is in seconds, scaled to milliseconds and formatted in the default
				// time zone. The name is the two-digit year, month, day, hour (%tk, not
				// zero-padded), minute and second.
				long endTimeInMillis = (long) beginTime * 1000;
				String month = String.format("%tm", endTimeInMillis);
				String day = String.format("%td", endTimeInMillis);
				String year = String.format("%tY", endTimeInMillis);
				String hour = String.format("%tk", endTimeInMillis);
				String minute = String.format("%tM", endTimeInMillis);
				String second = String.format("%tS", endTimeInMillis);
				MediaTarget rec = new MediaTarget();
				rec.beginTime = beginTime + "";
				rec.endTime = endTime + "";
				rec.name = year.substring(2) + month + day + hour + minute
						+ second + ".avi";
				rec.type = describeRecordType(type, reason);
				// The size is duration times 128 times flux, computed as long. For example, 60 s
				// with flux 4 gives 30720.
				rec.size = (((endTime - beginTime) * 128L) * flux) + "";
				rec.puid = puid;
				rec.resIdx = resIdx;
				rec.resType = resType;
				records.add(rec);
			}
		}
		else if (type == 65572)
		{
			for (int c = 0; c < recordCount; c++)
			{
				int pos = c * size + offset;
				int beginTime = FileUtils.readInt(body, pos, false);
				pos += 4;

				if (beginTime == 0)
				{
					hasNext = false;
					nextRef[0] = FileUtils.readInt(body, pos, false);
					break;
				}

				// The snapshot layout is begin (4), catalog (1), a type byte, reason (1) and one
				// unused byte, which makes 8.
				byte catalog = body[pos];
				pos += 1;
				byte type2 = body[pos];
				pos += 1;
				byte reason = body[pos];
				pos += 1;
				pos += 1;

				if ((pos - offset - 4) % size != 0)
				{
					System.out.println("pos : " + pos);
				}

				long endTimeInMillis = (long) beginTime * 1000;
				String month = String.format("%tm", endTimeInMillis);
				String day = String.format("%td", endTimeInMillis);
				String year = String.format("%tY", endTimeInMillis);
				String hour = String.format("%tk", endTimeInMillis);
				String minute = String.format("%tM", endTimeInMillis);
				String second = String.format("%tS", endTimeInMillis);
				MediaTarget rec = new MediaTarget();
				rec.noInSecond = 0;
				rec.beginTime = beginTime + "";
				// Snapshots have no duration: the end equals the begin, and the size
				// is fixed at 96256.
				rec.endTime = rec.beginTime + "";
				// The catalog byte follows an underscore, so snapshots in the same second get
				// different names when their catalogs differ.
				rec.name = year.substring(2) + month + day + hour + minute
						+ second + "_" + catalog + ".jpg";
				rec.type = describeRecordType(type, reason);
				rec.size = "96256";
				rec.puid = puid;
				rec.resIdx = resIdx;
				rec.resType = resType;
				records.add(rec);
			}
		}
		
		return hasNext;
	}	
}
