/*
 * Talks to a device-management server: it logs in through a CuiClient transport, then builds XML
 * request messages for PTZ control, opening live streams, playback and file queries, and browsing
 * domains, resources and logic groups. It sends these messages either blocking or asynchronously
 * and parses the replies into the caller's target objects. A successful startSession must come
 * first, because every request reads the shared transport field and returns 16385 while it is
 * null. A worker thread running run() polls transport.receive(), and unsolicited "Event" messages
 * reach onResponse, which passes them to the listener as DeviceItem objects. Each send takes the
 * next number from requestSeq, so cancelLastRequest always targets the most recent send.
 */
package app.device;

import app.dispatch.ConnectArgs;
import protocol.ChannelLogger;
import protocol.ConnectParams;
import protocol.Packet;
import protocol.PacketHeader;
import protocol.RequestData;
import protocol.ChannelMaskRequest;
import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import org.w3c.dom.Node;
import util.Base64;
import util.MD5Utils;
import util.FileUtils;
import util.XmlDocument;

/**
 * Implements ResponseHandler so the transport can hand unsolicited messages to onResponse and ask
 * isReady, and Runnable so startSession can run the receive loop on its own thread.
 */
public class CrClient implements ResponseHandler, Runnable {
	/**
	 * Receives alarm events from onResponse. It is volatile because the receive thread reads it
	 * while close may clear it from another thread.
	 */
	private volatile ItemListener listener;
	/**
	 * Consulted by run() only when receive returns a nonzero code. A code the filter rejects makes
	 * the loop wait instead of exiting; with no filter the loop always exits.
	 */
	private volatile IntFilter retryPolicy;
	/**
	 * Starts at 10 and is post-incremented by sendRaw, sendRequest and sendRequestAsync, but only
	 * after a transport was found, so a call that fails with no transport uses up no number.
	 */
	private volatile int requestSeq = 10;
	/**
	 * Created on first use by getInstance; queryPlaybackFrames sends its request through this
	 * shared instance rather than through this.
	 */
	private static CrClient instance;
	public static final ChannelLogger log = ChannelLogger.getLogger("CRClient");

	/**
	 * Holds the thread running run(). Setting it to null is the stop signal checked by the run
	 * loop and by startSession after login.
	 */
	private volatile Thread worker;

	public void setRetryPolicy(IntFilter retryPolicy) {
		this.retryPolicy = retryPolicy;
	}

	/**
	 * Records the server address and ids, fills ConnectParams with a fresh nonce and digest, and
	 * logs in with a new CuiClient. The client becomes the shared transport, with timeout applied,
	 * only when login returns 0; otherwise it is closed. The login code is returned as is.
	 */
	private int connectServer(final String ip, int port, String nodeId,
			String epid, String passwd, String seed, boolean directConnect,
			String clientType, String nat, String appVer)
			throws InterruptedException {
		this.serverIp = ip;
		this.serverPort = port;
		this.nodeId = nodeId;
		this.epid = epid;

		ConnectParams args = new ConnectParams();
		args.account = nodeId;
		args.epid = epid;
		args.appVersion = appVer;
		if (clientType != null) {
			args.clientType = clientType;
		}
		if (nat != null) {
			args.nat = nat;
		}
		// The nonce is 16 random bytes hashed with MD5 and hex-encoded, giving 32 characters that
		// change on every attempt. The digest below is the MD5 hex of the seed text followed by
		// that nonce, and startSession passes args.deviceId as the seed.
		byte[] nonceBytes = new byte[16];
		new SecureRandom().nextBytes(nonceBytes);
		args.nonce = FileUtils.toHexString(MD5Utils.md5(nonceBytes));

		// 以密钥和验证码计算出密码摘要
		args.digest = FileUtils.toHexString(
				MD5Utils.md5(new StringBuilder(String.valueOf(seed)).append(args.nonce).toString().getBytes()));

		// Stored before login because handleStreamUrlRes later uses it to replace the reply's IP
		// with serverIp. The same flag enables redirects on the transport.
		this.directConnect = directConnect;
		CuiClient tmp = new CuiClient();
		tmp.setListener(this);
		tmp.setRedirectEnabled(directConnect);
		// The password must be non-null, since it is hashed with getBytes before it is sent; login
		// receives the raw MD5 bytes rather than hex.
		int ec = tmp.login(ip, port, MD5Utils.md5(passwd.getBytes()), args);
		connected = ec == 0;
		if (connected) {
			tmp.setTimeout(timeout);
			transport = tmp;
		} else {
			tmp.close();
		}
		return ec;
	}

	/**
	 * Returns one shared client, built on the first call.
	 */
	public static final CrClient getInstance() {
		if (instance == null) {
			instance = new CrClient();
		}
		return instance;
	}

	/**
	 * Set only after a successful login and cleared by close or by a failed startSession. Every
	 * sender copies it into a local variable first, so a concurrent clear cannot turn the null
	 * check and the use into two different objects.
	 */
	CuiClient transport;

	boolean directConnect = false;
	private boolean connected = false;
	/**
	 * Passed to the transport's setTimeout right after login; changing it later has no effect on
	 * an existing transport.
	 */
	private long timeout = 30000;

	/**
	 * Builds a CTL command for the PTZ resource at d.number with OptID CTL_PTZ_MoveToPresetPos and
	 * the preset in Param. It goes out through sendRaw with the owner name as token, so no reply
	 * packet is collected and the result is the send status.
	 */
	public int moveToPreset(PtzDevice d, int preset) {
		XmlDocument xml = new XmlDocument();
		xml.setEncoding("utf-8");
		Node node = xml.createRoot("Msg", "Name", "CUCommonMsgReq", "DomainRoad", d.getDomain());
		node = xml.addElement(node, new String[] { "Cmd", "Type", "CTL", "Prio", getPriority(), "EPID", getEpid() });
		node = xml.addElement(node, new String[] { "DstRes", "Type", "PTZ", "Idx", d.number, "OptID",
				"CTL_PTZ_MoveToPresetPos" });
		xml.addElement(node, new String[] { "Param", "PresetPos", "" + preset });
		return sendRaw(xml, (byte) -105, d.getOwnerName());
	}

	public int ptzControl(PtzDevice d, String optid) {
		XmlDocument xml = new XmlDocument();
		xml.setEncoding("utf-8");
		Node node = xml.createRoot("Msg", "Name", "CUCommonMsgReq", "DomainRoad", d.getDomain());
		node = xml.addElement(node, new String[] { "Cmd", "Type", "CTL", "Prio", getPriority(), "EPID", getEpid() });
		node = xml.addElement(node, new String[] { "DstRes", "Type", "PTZ", "Idx", d.number, "OptID", optid });
		// Only the four start-turn operations carry a Param element with Degree "0"; every other
		// optid is sent with no Param.
		if (optid.equals("CTL_PTZ_StartTurnDown") || optid.equals("CTL_PTZ_StartTurnUp")
				|| optid.equals("CTL_PTZ_StartTurnLeft") || optid.equals("CTL_PTZ_StartTurnRight")) {
			xml.addElement(node, new String[] { "Param", "Degree", "0" });
		}
		return sendRaw(xml, (byte) -105, d.getOwnerName());
	}

	/**
	 * Without snapshot the command goes through sendRaw and no reply is read. With snapshot it
	 * waits for the reply, checks the OptID, then reads DstRes ErrorCode, where "0" gives 0.
	 */
	public int setPresetPos(PtzDevice d, String name, int preset, boolean snapshot) {
		XmlDocument xml = new XmlDocument();
		xml.setEncoding("utf-8");
		Node node = xml.createRoot("Msg", "Name", "CUCommonMsgReq", "DomainRoad", d.getDomain());
		node = xml.addElement(node, new String[] { "Cmd", "Type", "CTL", "Prio", getPriority(), "EPID", getEpid() });
		node = xml.addElement(node, new String[] { "DstRes", "Type", d.getType(), "Idx", d.number, "OptID",
				"CTL_PTZ_SetPresetPos" });
		xml.addElement(node, new String[] { "Param", "Name", name, "PresetPos", "" + preset });
		int ec = 0;
		if (!snapshot) {
			return sendRaw(xml, (byte) -105, d.getOwnerName());
		} else {
			Packet packet = new Packet();
			ec = sendRequest(xml, packet, (byte) -105, d.getOwnerName());
			if (ec == 0) {
				// Preset to 16388 so that a reply with no message node returns that code.
				ec = 16388;
				node = parseXml(packet.data, packet.offset, packet.length);
				if (node == null) {
					return ec;
				}
				Node[] tmp = { node };
				// The array lets the check hand back the node to continue from; DstRes is then
				// read from tmp[0], not from the original node.
				ec = ProtocolUtil.checkOptResponse(tmp, "CTL_PTZ_SetPresetPos");
				if (ec != 0) {
					return ec;
				}
				node = XmlDocument.getChild(tmp[0], "DstRes");
				if (node == null) {
					return 16388;
				}
				String s = XmlDocument.getValue(node, "ErrorCode");
				if (s != null && s.equals("0")) {
					return 0;
				}
				// A non-"0" ErrorCode goes through parseIntOr with 16388 as the fallback value, so
				// a missing attribute returns 16388.
				return FileUtils.parseIntOr(s, 16388);
			}
		}
		return ec;
	}
	private String serverIp, epid;

	private int serverPort;

	private Object nodeId;

	public String getServerIp() {
		return serverIp;
	}

	public String getEpid() {
		return epid;
	}

	/**
	 * Clears listener and retryPolicy, then stops the worker. The field is nulled before interrupt
	 * so run() sees the stop signal when the interrupt wakes its sleep or wait. The join makes
	 * sure receive has stopped before the transport is closed and cleared.
	 */
	public void close() {
		listener = null;
		retryPolicy = null;
		if (worker != null) {
			Thread t = worker;
			worker = null;
			t.interrupt();
			try {
				t.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		CuiClient tmp = transport;
		if (tmp != null) {
			transport = null;
			tmp.close();
		}

	}

	/**
	 * True only while a worker thread exists and has not finished; during login, worker is the
	 * caller's own thread.
	 */
	public boolean isRunning() {
		return worker != null && worker.isAlive();
	}

	/**
	 * Stores the calling thread in worker during login so a close running at the same time can
	 * cancel by nulling it. On failure, or after such a cancel, the new transport is closed and
	 * worker cleared. On success a "CRClient" thread takes over worker and runs run().
	 */
	public int startSession(ConnectArgs args, String clientType, String nat, String appVer)
			throws InterruptedException {
		worker = Thread.currentThread();
		int ec = connectServer(args.address, args.port, args.user, args.epid, args.password, args.deviceId, args.fixedAddr,
				clientType, nat, appVer);
		// worker being null here means close ran while login was blocking, so even a successful
		// login is thrown away.
		if (ec != 0 || worker == null) {
			CuiClient tmp = transport;
			if (tmp != null) {
				transport = null;
				tmp.close();
			}
			worker = null;
		} else {
			// 创建连接线程 运行
			worker = new Thread(this, "CRClient");
			worker.start();
			Thread.yield();
		}
		return ec;
	}

	/**
	 * Non-extended servers only; extended ones get 8707 without a request. The first request,
	 * CFG_COMMONRES_Desc, fills n through handleResourceSetRes. The second, CFG_ST_PUID, puts its
	 * Value into n.title, and a missing Value gives 16388.
	 */
	public int queryResourceDesc(final SelfTarget n) {
		if (isExtended()) {
			return 8707;
		}
		XmlDocument xml = new XmlDocument();
		xml.setEncoding("utf-8");
		Node node = xml.createRoot("Msg", "Name", "CUCommonMsgReq", "DomainRoad", "");
		node = xml.addElement(node, new String[] { "Cmd", "Type", "GET", "Prio", getPriority(), "EPID", getEpid() });
		node = xml.addElement(node, new String[] { "DstRes", "Type", "SELF", "OptID", "CFG_COMMONRES_Desc", "Idx", "0" });
		log.debug(xml.toString());
		Packet pack = new Packet();
		int ec = sendRequest(xml, pack, (byte) 5, null);
		if (ec != 0) {
			return ec;
		}
		ec = handleResourceSetRes(n, pack.data, pack.offset, pack.length);
		if (ec != 0) {
			return ec;
		}
		// 获取PUID
		xml = new XmlDocument();
		xml.setEncoding("utf-8");
		node = xml.createRoot("Msg", "Name", "CUCommonMsgReq", "DomainRoad", "");
		// Uses the epid field directly; getEpid returns the same field, so the two messages carry
		// the same EPID.
		node = xml.addElement(node, new String[] { "Cmd", "Prio", getPriority(), "Type", "GET", "EPID", epid });
		node = xml.addElement(node, new String[] { "DstRes", "Type", "SELF", "Idx", "0", "OptID", "CFG_ST_PUID" });
		pack = new Packet();
		ec = sendRequest(xml, pack, (byte) 5, null);
		if (ec != 0) {
			return ec;
		}
		Node[] tmp = new Node[1];
		ec = ProtocolUtil.parseResponse(false, pack.data, pack.offset, pack.length, tmp, "CFG_ST_PUID");
		if (ec != 0) {
			return ec;
		}
		String puid = XmlDocument.getValue(tmp[0], "Value");
		if (puid != null) {
			n.title = puid;
			return 0;
		}
		return 16388;
	}

	/**
	 * SC targets download stm.url+stm.name in push form with host, port and token. SG picks the
	 * pull or push OptID from cfg.enabled, and pull mode leaves out IP, Port and Token. Any other
	 * type returns -1699 without sending. The reply goes through handleStreamAddrRes.
	 */
	public int downloadFile(SgTarget n, MediaTarget stm, String host, int port, String token, int offset, int length) {
		XmlDocument xml = new XmlDocument();
		xml.setEncoding("utf-8");
		Node node = xml.createRoot("Msg", "Name", "CUCommonMsgReq", "DomainRoad", n.getDomain());
		node = xml.addElement(node, new String[] { "Cmd", "Type", "CTL", "Prio", getPriority(), "EPID", getEpid() });
		String type = n.getType();
		if (type.equals("SC")) {
			node = xml.addElement(node,
					new String[] { "DstRes", "Type", type, "Idx", n.number, "OptID", "CTL_SC_DownLoadFile" });
			xml.addElement(node,
					new String[] { "Param", "Name", stm.url + stm.name, "IP", host, "Port", "" + port, "Token", token,
							"Offset", "" + offset, "Length", "" + length });
		} else if (type.equals("SG")) {
			TargetInfo cfg = n.getConfig();
			node = xml.addElement(node, new String[] { "DstRes", "Type", type, "Idx", n.number, "OptID",
					cfg.enabled ? "CTL_SG_CEFSDownLoadSnapshot_PullMode" : "CTL_SG_CEFSDownLoadSnapshot_PushMode" });
			if (cfg.enabled) {
				xml.addElement(node,
						new String[] { "Param", "Time", stm.beginTime, "NoInSecond", "0", "ResIdx",
								String.valueOf(stm.resIdx) });
			} else {
				xml.addElement(node,
						new String[] { "Param", "Time", stm.beginTime, "NoInSecond", "0", "ResIdx",
								String.valueOf(stm.resIdx), "IP", host, "Port", "" + port, "Token", token });
			}
		} else {
			return -1699;
		}
		Packet re = new Packet();
		int ec = sendRequest(xml, re, (byte) -105, n.getOwnerName());
		if (ec != 0) {
			return ec;
		}
		return handleStreamAddrRes(n, re.data, re.offset, re.length);
	}

	/**
	 * Same type split as downloadFile. For SG, BeginTime is stm.beginTime parsed as an int plus
	 * the time offset, so "1000" with time 30 is sent as "1030", and a non-numeric beginTime
	 * throws NumberFormatException. handleFileQueryRes fills res from the reply.
	 */
	public int requestVod(SgTarget n, MediaTarget stm, String host, int port, String token, int speed, int vodDir,
			int time, ArrayList res) {
		XmlDocument xml = new XmlDocument();
		xml.setEncoding("utf-8");
		Node node = xml.createRoot("Msg", "Name", "CUCommonMsgReq", "DomainRoad", n.getDomain());
		node = xml.addElement(node, new String[] { "Cmd", "Type", "CTL", "Prio", getPriority(), "EPID", getEpid() });
		if (n.getType().equals("SC")) {
			node = xml.addElement(node,
					new String[] { "DstRes", "Type", n.getType(), "Idx", n.number, "OptID", "CTL_SC_VODFile" });
			xml.addElement(node,
					new String[] { "Param", "Name", stm.url + stm.name, "IP", host, "Port", "" + port, "Token", token,
							"Speed", "" + speed, "Direction", "" + vodDir, "StartTime", "" + time });
		} else if (n.getType().equals("SG")) {
			TargetInfo cfg = n.getConfig();
			node = xml.addElement(node, new String[] { "DstRes", "Type", n.getType(), "Idx", n.number, "OptID",
					cfg.enabled ? "CTL_SG_CEFSVODFile_PullMode" : "CTL_SG_CEFSVODFile_PushMode" });
			if (cfg.enabled) {
				xml.addElement(node,
						new String[] { "Param", "Speed", "" + speed, "Direction", "" + vodDir, "BeginTime",
								String.valueOf(Integer.parseInt(stm.beginTime) + time), "EndTime", stm.endTime,
								"ResIdx", String.valueOf(stm.resIdx) });
			} else {
				xml.addElement(node,
						new String[] { "Param", "IP", host, "Port", "" + port, "Token", token, "Speed", "" + speed,
								"Direction", "" + vodDir, "BeginTime",
								String.valueOf(Integer.parseInt(stm.beginTime) + time), "EndTime", stm.endTime,
								"ResIdx", String.valueOf(stm.resIdx) });
			}
		} else {
			return -1699;
		}
		Packet re = new Packet();
		int ec = sendRequest(xml, re, (byte) -105, n.getOwnerName());
		if (ec != 0) {
			return ec;
		}
		return handleFileQueryRes(n, re.data, re.offset, re.length, res);
	}

	/**
	 * Logs the message, then sends it without waiting for a reply packet. The bytes come from
	 * String.getBytes(), i.e. the platform default charset, and the optional token is encoded the
	 * same way.
	 */
	private int sendRaw(XmlDocument xml, byte type, String token) {
		log.debug(xml.toString());
		byte[] data = xml.toString().getBytes();
		byte[] data2 = token == null ? null : token.getBytes();
		CuiClient tmp = transport;
		if (tmp == null) {
			return 16385;
		}
		return tmp.sendRequest(data, requestSeq++, type, data2);
	}

	/**
	 * Blocks in sendAndWait until the reply fills pack's data, offset and length. Callers read
	 * pack only when the result is 0.
	 */
	public int sendRequest(XmlDocument xml, Packet pack, byte type, String token) {
		byte[] data = xml.toString().getBytes();
		byte[] data2 = token == null ? null : token.getBytes();
		CuiClient tmp = transport;
		if (tmp == null) {
			return 16385;
		}
		return tmp.sendAndWait(data, requestSeq++, type, data2, pack);
	}

	/**
	 * On success tmp[0] holds the parsed message, and the result comes from checkResponse without
	 * checking the OptID.
	 */
	public int sendRequestNodes(Node[] tmp, XmlDocument xml, byte type, String token) {
		Packet pack = new Packet();
		int ec = sendRequest(xml, pack, type, token);
		if (ec != 0) {
			return ec;
		}
		Node node = parseXml(pack.data, pack.offset, pack.length);
		if (node == null) {
			return 16388;
		}
		tmp[0] = node;
		return ProtocolUtil.checkResponse(tmp, (String) null);
	}

	/**
	 * The header size to skip depends on isExtended, so with no transport the non-extended
	 * PacketHeader.LENGTH is used. Callers treat a null result as 16388.
	 */
	public Node parseXml(byte[] data, int offset, int len) {
		return ProtocolUtil.findMsgNode(isExtended() ? PacketHeader.EXTENDED_LENGTH : PacketHeader.LENGTH, data, offset, len);
	}

	/**
	 * Both the priority and n.number must be numeric strings; with no transport getPriority
	 * returns null and Integer.parseInt throws NumberFormatException.
	 */
	public Node buildNode(XmlDocument xml, String subCmd, Target n) {
		int prio = Integer.parseInt(getPriority());
		int node = Integer.parseInt(n.number);
		return ProtocolUtil.buildCommonMsg(xml, n.getDomain(), prio, getEpid(), subCmd, n.type, node);
	}

	/**
	 * Builds a single CFG_OA_Decoder Endpoint and queries it with the parent's PUID as token.
	 * queryDeviceStatus writes the reply's Param node back into opt.node, whose Value, or "" when
	 * missing, is appended to tmp.
	 */
	public int queryDecoderValue(OaDevice oa, StringBuffer tmp) {
		List<Endpoint> options = new ArrayList<Endpoint>();
		Endpoint opt = new Endpoint();
		opt.owner = oa.getOwnerName();
		opt.optId = "CFG_OA_Decoder";
		opt.type = oa.type;
		opt.id = String.valueOf(oa.getNumber());
		options.add(opt);
		int ec = queryPuidStatus(options, (SelfTarget) oa.getParent());
		if (ec != 0) {
			return ec;
		}
		Node node = opt.node;
		if (node == null) {
			return 16388;
		}
		tmp.append(XmlDocument.getValueOrDefault(node, "Value", ""));
		return ec;
	}

	/**
	 * Picks the request by subtype: a VideoChannel goes through openIvStream with its own config,
	 * while IA, GPS and OA devices open a REALTIME/AUTO stream through openStreamRaw. Any other
	 * Device throws RuntimeException.
	 */
	public int requestStream(Device stm, ResponseCallback callback) {
		int ec = 0;
		if (stm instanceof VideoChannel) {
			ec = openIvStream((VideoChannel) stm, null, callback);
		} else if (stm instanceof IaDevice) {
			ec = openStreamRaw(stm, "REALTIME", "AUTO", null, 0, 0, null, callback);
		} else if (stm instanceof GpsDevice) {
			ec = openStreamRaw(stm, "REALTIME", "AUTO", null, 0, 0, null, callback);
		} else if (stm instanceof OaDevice) {
			ec = openStreamRaw(stm, "REALTIME", "AUTO", null, 0, 0, null, callback);
		} else {
			throw new RuntimeException();
		}
		return ec;
	}

	/**
	 * The explicit cfg is used only for a VideoChannel; other devices ignore it.
	 */
	public int requestStream(Device stm, TargetInfo cfg, ResponseCallback callback) {
		return stm instanceof VideoChannel ? openIvStream((VideoChannel) stm, cfg, callback)
				: requestStream(stm, callback);
	}

	/**
	 * pullMode decides the packet: pull sends type -105 with the owner name as token, otherwise
	 * type 9 with no token. An extended server, for GPS always and for IA when config is not
	 * enabled, gets a scheduler request on SELF plus an ObjSets Res naming the owner resource.
	 */
	public int openStreamRaw(Device dev, String streamType, String tranMode, String resolution, int bitRate,
			int frameRate, String codec, ResponseCallback callback) {
		XmlDocument xml = new XmlDocument();
		xml.setEncoding("utf-8");
		Node node = xml.createRoot("Msg", "Name", "CUCommonMsgReq", "DomainRoad", dev.getDomain());
		Node node2 = xml.addElement(node, new String[] { "Cmd", "Type", "CTL", "Prio", getPriority(), "EPID",
				getEpid() });
		// Video channels are refused here, so they must go through requestStream, which uses
		// openIvStream.
		if (dev instanceof VideoChannel) {
			throw new RuntimeException("use requestIVToken");
		}
		// 非0表示走拉流模式，需要携带设备所属的 token
		int pullMode;
		if (dev instanceof IaDevice) {
			TargetInfo cfg = dev.getConfig();
			if (isExtended() && !cfg.enabled) {
				Node dst = xml.addElement(node2, new String[] { "DstRes", "Type", "SELF", "Idx", dev.number, "OptID",
						"CTL_SCHEDULER_StartStream" });
				xml.addElement(dst, new String[] { "Param", "StreamType", streamType, "StreamTranMode", tranMode });
				// ObjSets is attached to the message root, as a sibling of Cmd, not inside DstRes.
				Node objSets = xml.addElement(node, new String[] { "ObjSets" });
				xml.addElement(objSets, new String[] { "Res", "ObjType", "151", "ObjID", dev.getOwnerName(), "Type",
						dev.getType(), "Idx", dev.number });
				pullMode = 0;
			} else {
				pullMode = 1;
				Node dst = xml.addElement(node2, new String[] { "DstRes", "Type", "IA", "Idx", dev.number, "OptID",
						"CTL_COMMONRES_StartStream_PullMode" });
				xml.addElement(dst, new String[] { "Param", "StreamType", streamType });
			}
		} else if (dev instanceof GpsDevice) {
			if (isExtended()) {
				Node dst = xml.addElement(node2, new String[] { "DstRes", "Type", "SELF", "Idx", dev.number, "OptID",
						"CTL_SCHEDULER_StartStream" });
				xml.addElement(dst, new String[] { "Param", "StreamType", streamType, "StreamTranMode", tranMode });
				Node objSets = xml.addElement(node, new String[] { "ObjSets" });
				xml.addElement(objSets, new String[] { "Res", "ObjType", "151", "ObjID", dev.getOwnerName(), "Type",
						dev.getType(), "Idx", dev.number });
				pullMode = 0;
			} else {
				Node dst = xml.addElement(node2, new String[] { "DstRes", "Type", dev.type, "Idx", dev.number,
						"OptID", "CTL_COMMONRES_StartStream_PullMode" });
				xml.addElement(dst, new String[] { "Param", "StreamType", streamType });
				pullMode = 1;
			}
		} else {
			// OA devices always use pull mode 0. An extended server gets StartCall when callMode
			// is Call and StartTalk otherwise, together with ObjSets.
			if (dev instanceof OaDevice) {
				OaDevice oa = (OaDevice) dev;
				if (isExtended()) {
					xml.addElement(node2, new String[] { "DstRes", "Type", "SELF", "Idx", dev.number, "OptID",
							oa.callMode == CallMode.Call ? "CTL_SCHEDULER_StartCall" : "CTL_SCHEDULER_StartTalk" });
					Node objSets = xml.addElement(node, new String[] { "ObjSets" });
					xml.addElement(objSets, new String[] { "Res", "ObjType", "151", "ObjID", dev.getOwnerName(),
							"Type", dev.getType(), "Idx", dev.number });
				}
			}
			pullMode = 0;
		}
		Packet packet = new Packet();
		int type;
		String token;
		if (pullMode != 0) {
			type = -105;
			token = dev.getOwnerName();
		} else {
			token = null;
			type = 9;
		}
		int ec;
		// With no callback, the call blocks and the reply is applied to dev through
		// handleStreamUrlRes. With a callback, it returns 0 at once and the reply goes to the
		// callback only.
		if (callback == null) {
			ec = sendRequest(xml, packet, (byte) type, token);
			if (ec == 0) {
				ec = handleStreamUrlRes(dev, packet.data, packet.offset, packet.length);
			}
		} else {
			sendRequestAsync(xml, (byte) type, token, callback);
			ec = 0;
		}
		return ec;
	}

	/**
	 * A null cfg falls back to the channel's own config. When the server is extended and
	 * cfg.enabled is false, a scheduler StartStream on SELF is sent as type 9 with no token.
	 * Otherwise a pull-mode IV request is sent as type -105 with the owner token. ObjSets is
	 * appended in both cases.
	 */
	private int openIvStream(VideoChannel channel, TargetInfo cfg, ResponseCallback callback) {
		if (cfg == null) {
			cfg = channel.getConfig();
		}
		XmlDocument xml = new XmlDocument();
		xml.setEncoding("utf-8");
		Node node = xml.createRoot("Msg", "Name", "CUCommonMsgReq", "DomainRoad", channel.getDomain());
		Node node2 = xml.addElement(node, new String[] { "Cmd", "Type", "CTL", "Prio", getPriority(), "EPID",
				getEpid() });
		// 是否要转码
		boolean trans = cfg.enabled;
		if (isExtended() && (trans == false)) {
			node2 = xml.addElement(node2, new String[] { "DstRes", "Type", "SELF", "Idx", channel.number, "OptID",
					"CTL_SCHEDULER_StartStream" });
			// Only the "TRANSCODE" mode sends resolution, bitrate, frame rate, codec and the
			// channel quality as Profile; other modes send just StreamType and AUTO.
			if (cfg.mode.equals("TRANSCODE")) {
				xml.addElement(node2,
						new String[] { "Param", "StreamType", cfg.mode, "StreamTranMode", "AUTO",
								"Resolution", cfg.resolution.toString(), "BitRate", "" + cfg.bitrate, "FrameRate",
								"" + cfg.frameRate, "Alg", cfg.codec, "Profile", channel.getQuality().toString() });
			} else {
				xml.addElement(node2, new String[] { "Param", "StreamType", cfg.mode, "StreamTranMode",
						"AUTO" });
			}
		} else {
			node2 = xml.addElement(node2, new String[] { "DstRes", "Type", "IV", "Idx", channel.number, "OptID",
					"CTL_COMMONRES_StartStream_PullMode" });
			xml.addElement(node2, new String[] { "Param", "StreamType", cfg.mode, "StreamTranMode",
					"AUTO" });
		}
		node = xml.addElement(node, new String[] { "ObjSets" });
		node = xml.addElement(node, new String[] { "Res", "ObjType", "151", "ObjID", channel.getOwnerName(), "Type",
				channel.getType(), "Idx", channel.number });

		Packet packet = new Packet();
		int type = 9;
		String token = null;
		if (!isExtended() || cfg.enabled) {
			type = -105;
			token = channel.getOwnerName();
		}
		int ec = 0;
		if (callback == null) {
			ec = sendRequest(xml, packet, (byte) type, token);
			if (ec == 0) {
				ec = handleStreamUrlRes(channel, packet.data, packet.offset, packet.length);
			}
		} else {
			sendRequestAsync(xml, (byte) type, token, callback);
		}
		return ec;
	}

	// 获取当前操作类型的协议优先级 并返回
	public String getPriority() {
		CuiClient tmp = transport;
		return tmp != null ? tmp.getClientType() : null;
	}

	/**
	 * Reports false before login and after close, so parseXml and the request builders fall back
	 * to non-extended formats.
	 */
	public boolean isExtended() {
		CuiClient tmp = transport;
		return tmp != null ? tmp.isExtended() : false;
	}

	/**
	 * No OptID is checked. In direct-connect mode the IP is the login server's address and the
	 * reply's IP is ignored. Port goes through parseIntOr with -1 as the fallback, and Token is
	 * taken from the reply.
	 */
	private int handleStreamUrlRes(Device dev, byte[] data, int offset, int len) {
		Node[] nodes = new Node[1];
		//解析数据
		int ec = ProtocolUtil.parseResponse(isExtended(), data, offset, len, nodes, null);
		if (ec != 0) {
			return ec;
		}
		// 并返回 直播播放所需的信息
		dev.setConnection(directConnect ? serverIp : XmlDocument.getValue(nodes[0], "IP"),
				FileUtils.parseIntOr(XmlDocument.getValue(nodes[0], "Port"), -1),
				XmlDocument.getValue(nodes[0], "Token"));
		return ec;
	}

	/**
	 * Removes existing SELF children before refilling, then requests one page of PUID sets. For a
	 * Domain it also takes the CSU nodes, resolves their PUIDs through queryPuidsInfo, and swaps
	 * each matching child for the fresh SelfTarget. Children are sorted only when the page itself
	 * succeeded.
	 */
	public int querySubResources(Target node, int offset, int count) {
		node.removeChildrenOfType("SELF");
		XmlDocument xml = new XmlDocument();
		xml.setEncoding("utf-8");
		Node msg = ProtocolUtil.buildCustomMsg(xml, -1, getEpid(), "CTL_CUI_QueryPUIDSets");
		// 根据获取到的 offset 和 count 进行请求子资源块
		xml.addElement(msg, "PUIDSets", "DomainRoad", node.getDomain(), "Offset", "" + offset, "Count", "" + count);
		Packet packet = new Packet();

		int ec = sendRequest(xml, packet, (byte) 5, null);
		if (ec != 0) {
			return ec;
		}
		ec = handleResourceSetRes(node, packet.data, packet.offset, packet.length);
		if (node instanceof Domain) {
			Domain d = (Domain) node;
			List nodes = d.getCsuNodes();
			List<Serializable> csuList = new ArrayList<Serializable>(nodes.size());
			Iterator iter = nodes.iterator();
			while (iter.hasNext()) {
				// Removing while iterating empties the domain's CSU list as it is read, so the
				// next call starts from whatever the next reply adds.
				SelfTarget next = (SelfTarget) iter.next();
				iter.remove();
				csuList.add(next.getPuid());
			}
			if (queryPuidsInfo(csuList) == 0) {
				for (Serializable obj : csuList) {
					// 将符合此 uid 的 puid 的device 添加到 domain 上
					if (obj instanceof SelfTarget) {
						SelfTarget puid = (SelfTarget) obj;
						String k = SelfTarget.formatKey(puid.getPuid());
						SelfTarget olderPuid = (SelfTarget) d.findByPath(k);
						// Only PUIDs already present under the domain are replaced; copyFrom
						// carries the old node's state over to the new object before it is added
						// back.
						if (olderPuid != null) {
							d.getChildren().remove(olderPuid);
							puid.copyFrom(olderPuid);
							d.addChild(puid);
						}
					}
				}

			}
		}
		if (ec == 0) {
			Collections.sort(node.getChildren());
		}
		return ec;
	}

	/**
	 * A ScaleSource server needs a single queryFileList call. Any other server is paged through
	 * queryPlaybackFrames for as long as it returns 16465. Entries are cleared at the start, and
	 * on failure in the paged path, so a failed query leaves no partial list.
	 */
	public int queryFrames(Device eq, SgTarget server, boolean isOnline, long beginTime, long endTime, int dayOfWeek,
			int daysBack) {
		boolean isOnlineStorage = server instanceof ScaleSource;
		server.getEntries().clear();
		int ec;
		if (!isOnlineStorage) {
			// One-element array holding the begin time of the next page. Each call reads cursor[0]
			// and hands the array to parseRecordFile. The mask is 65556 for online queries and
			// 65572 otherwise.
			long[] cursor = { beginTime };
			int mask = isOnline ? 65556 : 65572;
			// 返回16465时说明还有剩余记录，继续查询
			for (ec = 16465;
					ec == 16465;
					ec = queryPlaybackFrames(eq.getOwnerName(),
							eq.getNumber(),
							cursor[0],
							endTime,
							server.getNumber(),
							server.getEntries(),
							cursor, mask)) {
			}
			if (ec != 0) {
				server.getEntries().clear();
			}
			return ec;
		}
		ec = queryFileList(eq.getOwnerName(),
				eq.getNumber(),
				beginTime,
				endTime,
				isOnline,
				server.getOwnerName(),
				server.getNumber(),
				server.getEntries());
		return ec;
	}

	/**
	 * Asks for count tokens. Each Token child gives IP (default ""), Port (default "0") and its
	 * text, written into a row of tmp. tmp must have at least as many three-slot rows as the reply
	 * has Token elements.
	 */
	public int requestTokens(String id, int count, String[][] tmp) {
		XmlDocument xml = new XmlDocument();
		Node node = ProtocolUtil.buildCommonMsg(xml, id, Integer.parseInt(getPriority()), getEpid(),
				"CTL_SCHEDULER_RequestTokenSets", "SELF", 0);
		xml.addElement(node, "Param", "TokenNum", String.valueOf(count));
		Packet packet = new Packet();
		int ec = sendRequest(xml, packet, (byte) 9, null);
		if (ec != 0) {
			return ec;
		}
		Node[] out = { parseXml(packet.data, packet.offset, packet.length) };
		ec = ProtocolUtil.checkResponse(out, "CTL_SCHEDULER_RequestTokenSets");
		if (ec != 0) {
			return ec;
		}

		int i = 0;
		node = XmlDocument.getChild(out[0], "Token");
		while (node != null) {
			tmp[i][0] = XmlDocument.getValueOrDefault(node, "IP", "");
			tmp[i][1] = XmlDocument.getValueOrDefault(node, "Port", "0");
			tmp[i][2] = XmlDocument.getText(node);
			node = XmlDocument.getNextSibling(node, "Token");
			i++;
		}
		return ec;
	}

	/**
	 * Packs a binary request, Base64 in ReqData, into CTL_SG_TransparenceCom on the storage at
	 * storageIndex. It decodes RspData, requires the echoed command to equal optid and a zero
	 * length field, then lets parseRecordFile append to eventTimes. A false result from that maps
	 * to 16465, telling queryFrames to fetch another page.
	 */
	public int queryPlaybackFrames(String nodeId, int nodeIndex, long beginTime, long endTime, int storageIndex,
			List eventTimes, long[] cursor, final int optid) {
		isRunning();
		XmlDocument xml = new XmlDocument();

		Node node = ProtocolUtil.buildCommonMsg(xml, "", Integer.parseInt(getPriority()), getEpid(),
				"CTL_SG_TransparenceCom", "SG", storageIndex);

		String raw = null;
		if (optid == 65572) {
			ChannelMaskRequest data = new ChannelMaskRequest();
			data.command = 65572;
			// One bit per channel: nodeIndex 3 gives a mask of 1 << 3 = 8. begin and end are
			// narrowed to int, as in the other branch.
			data.channelMask = 1 << (byte) nodeIndex;
			data.begin = (int) beginTime;
			data.end = (int) endTime;
			data.flags = 31;
			raw = new String(Base64.encode(data.toBytes()));
		} else {
			RequestData data = new RequestData();
			data.command = 65556;
			data.channel = (byte) nodeIndex;
			data.begin = (int) beginTime;
			data.end = (int) endTime;
			data.flags = 31;
			raw = new String(Base64.encode(data.toBytes()));
		}

		xml.addElement(node, "Param", "ReqData", raw);
		Packet packet = new Packet();
		int ec = instance.sendRequest(xml, packet, (byte) -105, nodeId);
		if (ec != 0) {
			return ec;
		}
		Node[] out = new Node[1];
		ec = ProtocolUtil.parseResponse(isExtended(), packet.data, packet.offset, packet.length, out,
				"CTL_SG_TransparenceCom");
		if (ec != 0) {
			return ec;
		}
		node = out[0];
		if (node == null) {
			return 16388;
		}

		String data = XmlDocument.getValueOrDefault(node, "RspData", null);
		if (data == null) {
			return 16388;
		}

		byte[][] tmp = new byte[1][];
		if (ProtocolUtil.decodeString(data, tmp) != 0) {
			return 16388;
		}

		byte[] rd = tmp[0];
		int inCmd = ProtocolUtil.readResultCode(rd);
		// A reply carrying any other command code than the one requested is rejected as 16388.
		if (inCmd != optid) {
			return 16388;
		}

		if (ProtocolUtil.readLength(rd) != 0) {
			return 16388;
		}

		if (!ProtocolUtil.parseRecordFile(nodeId, "IV", nodeIndex, eventTimes, inCmd, rd, cursor)) {
			return 16465;
		}

		return 0;
	}

	/**
	 * Offset 0 with Cnt Integer.MAX_VALUE asks for every file in one reply. Online storage
	 * requests "REALTIME|STORAGE|HD|MOBILE3G" joined with OR logic, otherwise "PICTURE". A reply
	 * without a Res or File element returns 0 with records unchanged.
	 */
	public int queryFileList(String owner, int idx, long beginTime, long endTime, boolean isOnlineStorage,
			String storageOwner, int storageIdx, List records) {
		isRunning();
		XmlDocument xml = new XmlDocument();
		int prio = Integer.parseInt(getPriority());
		Node node = ProtocolUtil.buildCommonMsg(xml, "", prio, getEpid(), "CTL_SC_QueryFiles", "SC", storageIdx);
		String type = isOnlineStorage
				? String.format("%s|%s|%s|%s", "REALTIME", "STORAGE", "HD", "MOBILE3G")
				: "PICTURE";
		xml.addElement(node, "Param", "Offset", String.valueOf(0), "Cnt", String.valueOf(Integer.MAX_VALUE),
				"StreamType", type, "BeginTime", "" + String.valueOf(beginTime), "EndTime", String.valueOf(endTime),
				"LogicMode", "OR");
		// ObjSets goes two levels above the node buildCommonMsg returned, next to the elements it
		// built.
		Node tmp = node.getParentNode().getParentNode();
		tmp = xml.addElement(tmp, new String[] { "ObjSets" });
		xml.addElement(tmp, "Res", "ObjType", String.valueOf(151), "ObjID", owner, "Type", "IV", "Idx",
				String.valueOf(idx));
		Packet packet = new Packet();
		int ec = sendRequest(xml, packet, (byte) -105, storageOwner);
		if (ec != 0) {
			return ec;
		}
		Node[] tmp1 = new Node[1];
		ec = ProtocolUtil.parseResponse(isExtended(), packet.data, packet.offset, packet.length, tmp1,
				"CTL_SC_QueryFiles");
		if (ec != 0) {
			return ec;
		}

		node = tmp1[0];
		if (node == null) {
			return 0;
		}
		node = XmlDocument.getChild(node, "Res");
		if (node == null) {
			return 0;
		}

		node = XmlDocument.getChild(node, "File");
		while (node != null) {
			ProtocolUtil.parseRecord(owner, "IV", idx, records, node);
			node = XmlDocument.getNextSibling(node, "File");
		}
		return 0;
	}

	/**
	 * When config is enabled, IP, Port and Token from Param become n's connection. Otherwise the
	 * Length, VideoFlag and AudioFlag values are appended to res as three consecutive entries, and
	 * only when Length is present. A reply without Cmd returns 0.
	 */
	private int handleFileQueryRes(SgTarget n, byte[] data, int offset, int len, ArrayList res) {
		int ec = 0;
		Node xml = parseXml(data, offset, len);
		if (xml == null) {
			return 16388;
		}
		Node node = XmlDocument.getChild(xml, "Cmd");
		if (node == null) {
			return ec;
		}
		String tmp = XmlDocument.getValue(node, "NUErrorCode");
		if (tmp == null || !tmp.equals("0")) {
			return Integer.parseInt(tmp);
		}
		node = XmlDocument.getChild(node, "DstRes");
		if (node == null) {
			return -1300;
		}
		tmp = XmlDocument.getValue(node, "ErrorCode");
		if (tmp == null || !tmp.equals("0")) {
			return Integer.parseInt(tmp);
		}
		tmp = XmlDocument.getValue(node, "Type");
		if (tmp == null || !tmp.equals(n.type)) {
			return -1300;
		}
		node = XmlDocument.getChild(node, "Param");
		if (node == null) {
			return 16388;
		}
		if (n.getConfig().enabled) {
			String ip = XmlDocument.getValue(node, "IP");
			String port = XmlDocument.getValue(node, "Port");
			String token = XmlDocument.getValue(node, "Token");
			n.setConnection(ip, Integer.parseInt(port), token);
		} else {
			String url = XmlDocument.getValue(node, "Length");
			String vFlag = XmlDocument.getValue(node, "VideoFlag");
			String aFlag = XmlDocument.getValue(node, "AudioFlag");
			if (url != null) {
				res.add(url);
				res.add(vFlag);
				res.add(aFlag);
			}
		}

		return ec;
	}

	// 处理解析节点资源响应 将相应的信息添加到节点上
	private int handleResourceSetRes(Target n, byte[] data, int offset, int len) {
		Node node = parseXml(data, offset, len);
		if (node == null) {
			return 16388;
		}
		node = XmlDocument.getChild(node, "Cmd");
		if (node == null) {
			return 0;
		}
		if (isExtended()) {
			String subCmd = XmlDocument.getValue(node, "OptID");
			if (subCmd == null || !subCmd.equals("CTL_CUI_QueryPUIDSets")) {
				log.warn("optID should be CTL_CUI_QueryPUIDSets, :" + subCmd);
				return -1300;
			}
			String tmp = XmlDocument.getValue(node, "NUErrorCode");
			if (tmp == null || !tmp.equals("0")) {
				return Integer.parseInt(tmp);
			}
			// domain
			node = XmlDocument.getChild(node, "PUIDSets");
			if (node != null) {
				Vector<Node> childList = new Vector<Node>();
				XmlDocument.collectChildren(node, "PUID", childList);
				for (Node i : childList) {
					ProtocolUtil.parseDevice((Domain) n, i);
				}
				return 0;
			}
		} else {
			String tmp = XmlDocument.getValue(node, "NUErrorCode");
			if (tmp == null || !tmp.equals("0")) {
				return tmp != null ? Integer.parseInt(tmp) : -1300;
			}
			node = XmlDocument.getChild(node, "DstRes");
			if (node != null) {
				String subCmd = XmlDocument.getValue(node, "OptID");
				if (subCmd == null || !subCmd.equals("CFG_COMMONRES_Desc")) {
					log.warn("optID here should be CFG_COMMONRES_Desc, but : " + subCmd);
					return 0;
				}
				tmp = XmlDocument.getValue(node, "ErrorCode");
				if (tmp == null || !tmp.equals("0")) {
					return tmp != null ? Integer.parseInt(tmp) : -1300;
				}
				node = XmlDocument.getChild(node, "Param");
				if (node != null) {
					node = XmlDocument.getChild(node, "Res");
					if (node != null) {
						tmp = XmlDocument.getValue(node, "ResType");
						if (tmp == null || !tmp.equals("SELF")) {
							log.warn("resType here should be SELF, but : " + tmp);
							return 0;
						}
						SelfTarget self = (SelfTarget) n;
						self.modelType = "ENC";
						self.visible = "1";
						self.name = XmlDocument.getValue(node, "Name");
						self.fullName = XmlDocument.getValue(node, "Desc");
						self.enabled = XmlDocument.getValue(node, "Enable");
						// An existing title is kept, so a PUID set earlier survives; only an empty
						// one is filled from the Res text.
						if (self.title == null) {
							self.title = XmlDocument.getText(node);
							if (self.title == null) {
								self.title = new StringBuilder().append((Object) null).toString();
								return 0;
							}
						}
					}
				}
			}
		}
		return 0;
	}

	// 查询CSU 设备域节点
	public int queryDomainRoads(Domain d) {
		// The domain is reset before sending, so a failed request leaves it empty. The message
		// carries no Prio or EPID, unlike the common requests.
		d.reset();
		XmlDocument xml = new XmlDocument();
		xml.setEncoding("utf-8");
		Node root = xml.createRoot("Msg", "Name", "CUCustomMsgReq");
		root = xml.addElement(root, new String[] { "Cmd", "Type", "CTL", "OptID", "CTL_CUI_QueryDomainRoad" });
		log.debug(xml.toString());
		Packet packet = new Packet();
		int ec = sendRequest(xml, packet, (byte) 5, null);
		if (ec != 0) {
			return ec;
		}
		return handleDomainRoadRes(d, packet.data, packet.offset, packet.length);
	}

	/**
	 * Sets the domain name and description from DomainRoadSets, then creates one subdomain per
	 * DomainRoad Name in reply order. A missing DomainRoadSets gives 16388.
	 */
	private int handleDomainRoadRes(Domain d, byte[] data, int offset, int len) {
		Node node = parseXml(data, offset, len);
		if (node == null) {
			return 16388;
		}
		node = XmlDocument.getChild(node, "Cmd");
		if (node == null) {
			return 0;
		}
		String tmp = XmlDocument.getValue(node, "OptID");
		if (tmp == null || !tmp.equals("CTL_CUI_QueryDomainRoad")) {
			log.warn("optID should be CTL_CUI_QueryDomainRoad, :" + tmp);
			return -1300;
		}
		tmp = XmlDocument.getValue(node, "NUErrorCode");
		if (tmp == null || !tmp.equals("0")) {
			return Integer.parseInt(tmp);
		}
		node = XmlDocument.getChild(node, "DomainRoadSets");
		if (node == null) {
			return 16388;
		}
		String systemName = XmlDocument.getValue(node, "SystemName");
		String systemDesc = XmlDocument.getValue(node, "SystemDescription");
		d.name = systemName;
		d.fullName = systemDesc;

		for (node = XmlDocument.getChild(node, "DomainRoad"); node != null; node = XmlDocument
				.getNextSibling(node, "DomainRoad")) {
			d.createDomain(XmlDocument.getValue(node, "Name"));
		}
		return 0;
	}

	// 查询逻辑组资源
	public int queryLogicGroupResources(ChannelGroup n, int offset, int count) {
		// Only node groups may be queried; a top-level group from queryLogicGroups throws.
		if (!n.isNode()) {
			throw new RuntimeException("root should only be node!");
		}
		n.removeChildrenOfType("IV");
		XmlDocument xml = new XmlDocument();
		xml.setEncoding("utf-8");
		Node node = xml.createRoot("Msg", "Name", "CUCustomMsgReq");
		node = xml.addElement(node, new String[] { "Cmd", "Type", "CTL", "OptID", "CTL_CUI_QueryLogicGroupResource" });
		node = xml.addElement(node, new String[] { "LogicGroup", "Index", "" + n.major, "NodeIndex", "" + n.minor,
				"Offset", "" + offset, "Count", "" + count });
		Packet packet = new Packet();
		int ec = sendRequest(xml, packet, (byte) 5, null);
		if (ec != 0) {
			return ec;
		}
		return handleLogicGroupResRes(n, packet.data, packet.offset, packet.length);
	}

	/**
	 * Every Res must name n.minor as its ParentNode_Index, otherwise RuntimeException. The new
	 * channels are sorted among themselves and inserted at positions 0, 1, 2 and so on, so they
	 * come before n's existing children.
	 */
	private int handleLogicGroupResRes(ChannelGroup n, byte[] data, int offset, int len) {
		int ec = 0;
		Node node = parseXml(data, offset, len);
		if (node == null) {
			return 16388;
		}
		node = XmlDocument.getChild(node, "Cmd");
		if (node == null) {
			return ec;
		}
		String tmp = XmlDocument.getValue(node, "OptID");
		if (tmp == null || !tmp.equals("CTL_CUI_QueryLogicGroupResource")) {
			return -1300;
		}
		tmp = XmlDocument.getValue(node, "NUErrorCode");
		if (tmp == null || !tmp.equals("0")) {
			return FileUtils.parseIntOr(tmp, 16388);
		}
		Vector<Node> tmps = new Vector<Node>();
		int size = XmlDocument.collectChildren(node, "Res", tmps);
		List list = new ArrayList();
		for (int i = 0; i != size; i++) {
			node = tmps.get(i);
			if (!XmlDocument.getValue(node, "ParentNode_Index").equals(n.minor)) {
				throw new RuntimeException();
			}
			VideoChannel channel = new VideoChannel();
			channel.title = XmlDocument.getValue(node, "PUID");
			channel.name = XmlDocument.getValue(node, "Name");
			channel.number = XmlDocument.getValue(node, "Idx");
			channel.fullName = XmlDocument.getValue(node, "Description");
			channel.enabled = XmlDocument.getValue(node, "Enable");
			list.add(channel);
		}
		Collections.sort(list);
		int id = 0;
		for (Object c : list) {
			VideoChannel channel = (VideoChannel) c;
			n.insertChild(id, channel);
			id++;
		}
		return ec;
	}

	/**
	 * Sends one GET with a DstRes per Endpoint; an empty list returns 0 without sending. Each
	 * reply DstRes is matched by rebuilding its address from token, Type, Idx and OptID. Matching
	 * endpoints get result, and on 0 also Param as node. Unmatched endpoints keep their old
	 * values.
	 */
	public int queryDeviceStatus(List cmdAddrs, String token) {
		int ec = 0;
		if (cmdAddrs.isEmpty()) {
			return ec;
		}
		XmlDocument xml = new XmlDocument();
		xml.setEncoding("utf-8");
		Node node = xml.createRoot("Msg", "Name", "CUCommonMsgReq", "DomainRoad", "");
		node = xml.addElement(node, new String[] { "Cmd", "Type", "GET", "Prio", getPriority(), "EPID", getEpid() });

		for (int i = 0; i < cmdAddrs.size(); i++) {
			Endpoint opt = (Endpoint) cmdAddrs.get(i);
			xml.addElement(node, new String[] { "DstRes", "Type", opt.type, "Idx", opt.id, "OptID", opt.optId });
		}
		Packet packet = new Packet();
		ec = sendRequest(xml, packet, (byte) -105, token);
		if (ec != 0) {
			return ec;
		}
		node = parseXml(packet.data, packet.offset, packet.length);
		node = XmlDocument.getChild(node, "Cmd");

		ec = Integer.parseInt(XmlDocument.getValue(node, "NUErrorCode"));
		if (ec != 0) {
			return ec;
		}
		// parse results
		node = XmlDocument.getChild(node, "DstRes");
		while (node != null) {
			// A DstRes without ErrorCode counts as success (0).
			int result = Integer.parseInt(XmlDocument.getValueOrDefault(node, "ErrorCode", String.valueOf(0)));
			String type = XmlDocument.getValue(node, "Type");
			String idx = XmlDocument.getValue(node, "Idx");
			String addr = Endpoint.formatAddress(token, type, idx, XmlDocument.getValueOrDefault(node, "OptID", null));
			// Every endpoint with the same address is updated, so duplicates in cmdAddrs all
			// receive the result.
			for (Endpoint opt : (List<Endpoint>) cmdAddrs) {
				if (opt.toAddress().equals(addr)) {
					opt.result = result;
					if (result == 0) {
						opt.node = XmlDocument.getChild(node, "Param");
					}
				}
			}
			node = XmlDocument.getNextSibling(node, "DstRes");
		}
		return ec;
	}

	public int queryChildNodes(ChannelGroup n, int offset, int count) {
		// Queries with NodeIndex included.
		return queryChildNodesFiltered(n, offset, count, false);
	}

	/**
	 * Removes existing LOGICGROUP children before the request. With index true, the NodeIndex
	 * attribute is left out and only the group Index, Offset and Count are sent.
	 */
	public int queryChildNodesFiltered(ChannelGroup n, int offset, int count, boolean index) {
		n.removeChildrenOfType("LOGICGROUP");
		XmlDocument xml = new XmlDocument();
		xml.setEncoding("utf-8");
		Node root = xml.createRoot("Msg", "Name", "CUCustomMsgReq");
		root = xml.addElement(root, new String[] { "Cmd", "Type", "CTL", "OptID", "CTL_CUI_QueryLogicGroupNode" });
		if (!index) {
			root = xml.addElement(root, new String[] { "LogicGroup", "Index", "" + n.major, "NodeIndex",
					"" + n.minor, "Offset", "" + offset, "Count", "" + count });
		} else {
			root = xml.addElement(root, new String[] { "LogicGroup", "Index", "" + n.major, "Offset", "" + offset,
					"Count", "" + count });
		}
		Packet packet = new Packet();
		int ec = sendRequest(xml, packet, (byte) 5, null);
		if (ec != 0) {
			return ec;
		}
		return handleLogicGroupNodeRes(n, packet.data, packet.offset, packet.length);
	}

	/**
	 * Each Node element becomes a ChannelGroup with n's major and its own Index as minor, attached
	 * to the child findChild returns for its ParentNode_Index. If no parent is found it returns
	 * 16388, and groups attached earlier stay in place.
	 */
	private int handleLogicGroupNodeRes(ChannelGroup n, byte[] b, int offset, int len) {
		Node node = parseXml(b, offset, len);
		if (node == null) {
			return 16388;
		}
		node = XmlDocument.getChild(node, "Cmd");
		if (node == null) {
			return 0;
		}
		String tmp = XmlDocument.getValue(node, "OptID");
		if (tmp == null || !tmp.equals("CTL_CUI_QueryLogicGroupNode")) {
			log.warn("optID should be CTL_CUI_QueryLogicGroupNode, :" + tmp);
			return -1300;
		}
		tmp = XmlDocument.getValue(node, "NUErrorCode");
		if (tmp == null || !tmp.equals("0")) {
			return FileUtils.parseIntOr(tmp, 16388);
		}
		Vector<Node> tmps = new Vector<Node>();
		int size = XmlDocument.collectChildren(node, "Node", tmps);
		for (int i = 0; i < size; i++) {
			node = tmps.get(i);
			ChannelGroup n2 = new ChannelGroup();
			n2.major = n.major;
			n2.minor = XmlDocument.getValue(node, "Index");
			n2.name = XmlDocument.getValue(node, "Name");
			ChannelGroup parent = ProtocolUtil.findChild(n, XmlDocument.getValue(node, "ParentNode_Index"));
			if (parent == null) {
				return 16388;
			}
			parent.addChild(n2);
		}
		return 0;
	}

	// 处理解析数据
	private int handleQueryPuidRes(SelfTarget n, byte[] b, int offset, int len) {
		Node node = parseXml(b, offset, len);
		if (node == null) {
			return 16388;
		}
		node = XmlDocument.getChild(node, "Cmd");
		if (node == null) {
			return 0;
		}
		if (isExtended()) {
			String tmp = XmlDocument.getValue(node, "OptID");
			if (tmp == null || !tmp.equals("CTL_CUI_QueryPUIDRes")) {
				log.warn("optID should be CTL_CUI_QueryPUIDRes, :" + tmp);
				return -1300;
			}
			tmp = XmlDocument.getValue(node, "NUErrorCode");
			if (tmp == null || !tmp.equals("0")) {
				return Integer.parseInt(tmp);
			}
			node = XmlDocument.getChild(node, "PUID");
			if (node != null) {
				n.enabled = XmlDocument.getValue(node, "Enable");
				n.visible = XmlDocument.getValue(node, "Online");
			}
			Vector<Node> tmps = new Vector<Node>();
			XmlDocument.collectChildren(node, "Res", tmps);
			for (int i = 0; i != tmps.size(); i++) {
				ProtocolUtil.parseResource(n, tmps.get(i));
			}
			return 0;
		} else {
			String tmp = XmlDocument.getValue(node, "NUErrorCode");
			if (tmp == null || !tmp.equals("0")) {
				return tmp != null ? Integer.parseInt(tmp) : -1300;
			}
			node = XmlDocument.getChild(node, "DstRes");
			if (node != null) {
				String tmp2 = XmlDocument.getValue(node, "OptID");
				if (tmp2 == null || !tmp2.equals("CFG_ST_ResDescSets")) {
					// 这里不应该发生的
					log.warn("optID here should be CFG_ST_ResDescSets, but : " + tmp2);
					return 0;
				}
				tmp2 = XmlDocument.getValue(node, "ErrorCode");
				if (tmp2 == null || !tmp2.equals("0")) {
					return tmp2 != null ? Integer.parseInt(tmp2) : -1300;
				}
				node = XmlDocument.getChild(node, "Param");
				if (node != null) {
					node = XmlDocument.getChild(node, "Station");
					n.name = XmlDocument.getValue(node, "Name");
					n.fullName = XmlDocument.getValue(node, "Desc");
					Vector<Node> tmps = new Vector<Node>();
					XmlDocument.collectChildren(node, "Res", tmps);
					for (int i = 0; i != tmps.size(); i++) {
						ProtocolUtil.parseResource(n, tmps.get(i));
					}
					return 0;
				}
			}
		}
		return 0;

	}

	public int queryPuidStatus(List cmdAddrs, SelfTarget n) {
		// The target's PUID serves as the token, which queryDeviceStatus also uses to rebuild
		// reply addresses.
		return queryDeviceStatus(cmdAddrs, n.getPuid());
	}

	/**
	 * n is reset before sending, so a failure leaves it empty. Extended servers get
	 * CTL_CUI_QueryPUIDRes with n.title as the PUID; others get a GET of CFG_ST_ResDescSets on
	 * SELF. Both are sent as type 5.
	 */
	public int updateResource(SelfTarget n) {
		// 重置
		n.reset();
		XmlDocument xml = new XmlDocument();
		xml.setEncoding("utf-8");
		if (isExtended()) {
			Node node = xml.createRoot("Msg", "Name", "CUCustomMsgReq");
			node = xml.addElement(node, new String[] { "Cmd", "Type", "CTL", "OptID", "CTL_CUI_QueryPUIDRes" });
			xml.addText(node, "PUID", n.title);
		} else {
			Node node = xml.createRoot("Msg", "Name", "CUCommonMsgReq", "DomainRoad", "");
			node = xml.addElement(node,
					new String[] { "Cmd", "Type", "GET", "Prio", getPriority(), "EPID", getEpid() });
			node = xml.addElement(node, new String[] { "DstRes", "Type", "SELF", "OptID", "CFG_ST_ResDescSets", "Idx", "0" });
		}
		Packet packet = new Packet();
		int ec = sendRequest(xml, packet, (byte) 5, null);
		if (ec != 0) {
			return ec;
		}
		return handleQueryPuidRes(n, packet.data, packet.offset, packet.length);
	}

	/**
	 * Apart from error checks, the reply is used only when config is enabled; then IP, Port and
	 * Token become the connection. Port must be numeric, because it goes through Integer.parseInt.
	 */
	private int handleStreamAddrRes(Device eq, byte[] data, int offset, int len) {
		int ec = 0;
		Node node = parseXml(data, offset, len);
		if (node == null) {
			return 16388;
		}
		node = XmlDocument.getChild(node, "Cmd");
		if (node == null) {
			return ec;
		}
		String tmp = XmlDocument.getValue(node, "NUErrorCode");
		if (tmp == null || !tmp.equals("0")) {
			return Integer.parseInt(tmp);
		}
		node = XmlDocument.getChild(node, "DstRes");
		if (node == null) {
			return -1300;
		}
		tmp = XmlDocument.getValue(node, "ErrorCode");
		if (tmp == null || !tmp.equals("0")) {
			return Integer.parseInt(tmp);
		}
		node = XmlDocument.getChild(node, "Param");
		if (node == null) {
			return 16388;
		}
		// 是否开启服务器转码
		if (eq.getConfig().enabled) {
			String ip = XmlDocument.getValue(node, "IP");
			String port = XmlDocument.getValue(node, "Port");
			String token = XmlDocument.getValue(node, "Token");
			eq.setConnection(ip, Integer.parseInt(port), token);
		}
		return ec;
	}

	/**
	 * Appends one top-level ChannelGroup per LogicGroup element, with index, name and refresh
	 * values kept as the reply's strings, so subList keeps whatever it held before.
	 */
	public int queryLogicGroups(List subList) {
		XmlDocument xml = new XmlDocument();
		xml.setEncoding("utf-8");
		ProtocolUtil.buildCustomMsg(xml, -1, null, "CTL_CUI_QueryLogicGroupInfo");
		Packet packet = new Packet();
		int ec = sendRequest(xml, packet, (byte) 5, null);
		if (ec != 0) {
			return ec;
		}
		Node message = parseXml(packet.data, packet.offset, packet.length);
		if (message == null) {
			return 16388;
		}
		Node[] out = { message };
		ec = ProtocolUtil.checkOptResponse(out, "CTL_CUI_QueryLogicGroupInfo");
		if (ec != 0) {
			return ec;
		}
		for (message = XmlDocument.getChild(out[0], "LogicGroup"); message != null; message = XmlDocument
				.getNextSibling(message, "LogicGroup")) {
			ChannelGroup group = new ChannelGroup();
			group.setNode(false);
			group.major = XmlDocument.getValue(message, "Index");
			group.name = XmlDocument.getValue(message, "Name");
			group.lastRefreshTime = XmlDocument.getValue(message, "LastRefreshTime");
			group.refreshInterval = XmlDocument.getValue(message, "RefreshInterval");
			subList.add(group);
		}
		return ec;
	}

	/**
	 * String entries in subList are PUIDs and all other entries are ignored; an empty list returns
	 * 0 without sending. Each PUID in the reply becomes a SelfTarget with parsed resources and
	 * sorted children, and it replaces the matching String in place.
	 */
	public int queryPuidsInfo(List subList) {
		if (!subList.isEmpty()) {
			XmlDocument xml = new XmlDocument();
			Node node = ProtocolUtil.buildCustomMsg(xml, -1, null, "CTL_CUI_QueryPUIDRes");
			for (Serializable i : (List<Serializable>) subList) {
				if (i instanceof String) {
					xml.addText(node, "PUID", (String) i);
				}
			}
			Packet packet = new Packet();
			int ec = sendRequest(xml, packet, (byte) 5, null);
			if (ec != 0) {
				return ec;
			}
			Node[] tmp = { parseXml(packet.data, packet.offset, packet.length) };
			ec = ProtocolUtil.checkOptResponse(tmp, "CTL_CUI_QueryPUIDRes");
			if (ec != 0) {
				return ec;
			}
			for (Node puid = XmlDocument.getChild(tmp[0], "PUID"); puid != null; puid = XmlDocument
					.getNextSibling(puid, "PUID")) {
				SelfTarget n = new SelfTarget();
				n.visible = XmlDocument.getValueOrDefault(puid, "Online", null);
				n.title = XmlDocument.getValueOrDefault(puid, "PUID", null);
				n.imported = XmlDocument.getValueOrDefault(puid, "Immitted", null);
				for (Node res = XmlDocument.getChild(puid, "Res"); res != null; res = XmlDocument
						.getNextSibling(res, "Res")) {
					ProtocolUtil.parseResource(n, res);
				}
				// 关联对应的 selfTarget
				for (int i = 0; i < subList.size(); i++) {
					Serializable obj = (Serializable) subList.get(i);
					if (obj instanceof String && ((String) obj).equals(n.getPuid())) {
						Collections.sort(n.getChildren());
						subList.set(i, n);
					}
				}
				// 将组织节点调整到队列前
				for (int i = subList.size() - 1; i > -1; i--) {
					Serializable obj = (Serializable) subList.get(i);
					if (obj instanceof String) {
						subList.remove(i);
						subList.add(0, obj);
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Messages are parsed only while a listener is set, and only those named "Event" produce a
	 * DeviceItem. ID, Time, Level and Src are read, with Time parsed as an int into item.type.
	 */
	@Override
	public void onResponse(byte[] data, int offset, int len, int flags) {
		ItemListener lis = listener;
		if (lis == null) {
			return;
		}
		Node xml = parseXml(data, offset, len);
		if (xml != null && "Event".equals(XmlDocument.getValueOrDefault(xml, "Name", null))) {
			DeviceItem item = new DeviceItem();
			//id 设备名
			item.name = XmlDocument.getText(XmlDocument.getChild(xml, "ID"));
			//type 报警时间
			item.type = Integer.parseInt(XmlDocument.getText(XmlDocument.getChild(xml, "Time")));
			// An unknown or missing Level maps to AlarmType.Unkown, because valueOf throws for
			// both and the exception is caught.
			String level = XmlDocument.getText(XmlDocument.getChild(xml, "Level"));
			try {
				item.alarmKind = AlarmType.valueOf(level);
			} catch (Exception e) {
				item.alarmKind = AlarmType.Unkown;
			}
			// SrcIDType must be numeric, since it goes through Integer.parseInt; the other Src
			// attributes are copied as strings.
			Node src = XmlDocument.getChild(xml, "Src");
			//报警的相关属性
			//源终端ID类型
			item.detail.id = Integer.parseInt(XmlDocument.getValue(src, "SrcIDType"));
			//源终端id
			item.detail.value = XmlDocument.getValue(src, "SrcID");
			//资源类型
			item.detail.address = XmlDocument.getValue(src, "ResType");
			//资源id
			item.detail.extra = XmlDocument.getValue(src, "ResIdx");
			//资源名称
			item.detail.nameText = XmlDocument.getValue(src, "ResName");
			//资源描述
			item.detail.description = XmlDocument.getValue(src, "ResDesc");
			item.node = XmlDocument.getChild(xml, "Description");
			// 在存在监听的情况下
			lis.onItem(this, item);
		}
	}

	public boolean isDirectConnect() {
		return directConnect;
	}

	/**
	 * True only while a listener is set, and close clears it.
	 */
	@Override
	public boolean isReady() {
		return listener != null;
	}

	/**
	 * Runs until worker is null. A receive code of 0 sleeps 100 ms and polls again; no transport
	 * counts as 16385. For a nonzero code the loop exits unless a retry policy rejects the code,
	 * in which case it waits on this object's monitor.
	 */
	@Override
	public void run() {
		for (; worker != null;) {
			int ec = 16385;
			CuiClient tmp = transport;
			if (tmp != null) {
				ec = tmp.receive();
			}
			if (ec == 0) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					e.printStackTrace();
				}
				continue;
			}
			boolean par = true;
			IntFilter filter = this.retryPolicy;
			if (filter != null && (filter.isValid(ec) == false)) {
				par = false;
			}
			if (par) {
				// 断开连接
				break;
			} else {
				// 阻塞等待接收
				synchronized (this) {
					try {
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
						// reset interrupted flag
						Thread.currentThread().interrupt();
					}
				}
			}
		}
	}

	/**
	 * The callback is wrapped in a WeakResponseAdapter together with this client. With no
	 * transport the method returns silently, the callback is never called and no sequence number
	 * is used.
	 */
	public void sendRequestAsync(XmlDocument xml, byte type, String token, ResponseCallback callback) {
		WeakResponseAdapter ras = null;
		log.debug(xml.toString());
		byte[] data = xml.toString().getBytes();
		byte[] data2 = token == null ? null : token.getBytes();
		if (callback != null) {
			ras = new WeakResponseAdapter(this, callback);
		}
		CuiClient tmp = transport;
		if (tmp == null) {
			return;
		}
		tmp.sendAsync(data, requestSeq++, type, data2, ras);
	}

	/**
	 * Cancels requestSeq - 1, the number of the latest send from any method, so another send in
	 * between changes which request is cancelled.
	 */
	public void cancelLastRequest() {
		CuiClient tmp = transport;
		if (tmp != null) {
			tmp.cancelRequest(requestSeq - 1);
		}
	}
}
