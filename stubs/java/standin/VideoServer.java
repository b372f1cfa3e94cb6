/*
 * Stand-in for the video server the app talks to (not the real thing), on loopback only, for running and
 * testing the app where the real server can't be had. It serves:
 *  - the city/server list over HTTP (any GET path),
 *  - the control session: login (challenge, mac = MD5(challenge | MD5(password))), keepalives, and the device
 *    tree, stream, PTZ, ODL, talk, recording-list, VOD and download requests, answered from the small device
 *    list of standin.DeviceModel and from the request (packet header: protocol.PacketHeader, XML: util.XmlDocument),
 *  - the data channel (standin.MediaServer).
 * Domain ("extended") mode by default; new VideoServer(true) answers as a single device (non-extended mode).
 * Control commands received (PTZ, presets, ODL, talk) are printed and kept in `commands`.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import protocol.PacketHeader;
import util.FileUtils;
import util.MD5Utils;
import util.XmlDocument;

public class VideoServer {
	public static final String USER = "admin";
	public static final String PASSWORD = "1234";
	/** Login reply: the app sends a keepalive when it sent nothing for this long (s). */
	static final int KEEPALIVE_INTERVAL = 10;
	/** Login reply: the app drops the session when it received nothing for this long (s). */
	static final int IDLE_TIMEOUT = 30;
	/** The server sends a keepalive this often (s), well within IDLE_TIMEOUT. */
	static final int KEEPALIVE_SEND = 5;
	/** Challenge status for an unknown user, login-reply status for a wrong password (the app adds 24876). */
	public static final int STATUS_UNKNOWN_USER = 1;
	public static final int STATUS_BAD_PASSWORD = 2;
	/** ErrorCode/NUErrorCode of a request the stand-in does not serve, names a missing PU or resource, or is malformed. */
	public static final int ERR_UNSUPPORTED = 1;
	public static final int ERR_NO_RESOURCE = 2;
	public static final int ERR_BAD_PARAM = 3;
	/** Records per CTL_SG_TransparenceCom reply; more are fetched from the cursor the reply ends with. */
	static final int RECORD_PAGE = 20;
	static final String HOST = "127.0.0.1";

	/** Control commands received, e.g. "PU0001 PTZ0 CTL_PTZ_StartTurnLeft Degree=0". */
	public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
	/** The form fields of the last login POST (Account, AppVersion, ClientType, ...). */
	public volatile Map<String, String> lastLogin;
	final DeviceModel model = new DeviceModel(USER, PASSWORD);
	private final boolean singleDevice;
	private int httpPort;
	private int controlPort;
	private int mediaPort;
	private ServerSocket http;
	private ServerSocket control;
	private MediaServer media;
	private final Set<Closeable> sockets = Collections.synchronizedSet(new HashSet<Closeable>());
	private final AtomicInteger sessionSeq = new AtomicInteger(1);
	private final SecureRandom random = new SecureRandom();
	private volatile boolean running;
	private volatile byte[] clipFile;

	/** Domain mode, free ports. */
	public VideoServer() {
		this(false);
	}

	/** singleDevice: answer as one device (non-extended login reply) instead of a domain. */
	public VideoServer(boolean singleDevice) {
		this(0, 0, 0, singleDevice);
	}

	/** Given ports (0 = a free one). */
	public VideoServer(int httpPort, int controlPort, int mediaPort, boolean singleDevice) {
		this.httpPort = httpPort;
		this.controlPort = controlPort;
		this.mediaPort = mediaPort;
		this.singleDevice = singleDevice;
	}

	public synchronized void start() throws IOException {
		if (running) {
			return;
		}
		InetAddress lo = InetAddress.getByName(HOST);
		media = new MediaServer(this);
		mediaPort = media.start(mediaPort);
		http = new ServerSocket(httpPort, 50, lo);
		control = new ServerSocket(controlPort, 50, lo);
		httpPort = http.getLocalPort();
		controlPort = control.getLocalPort();
		running = true;
		accept(http, "standin-http", false);
		accept(control, "standin-control", true);
	}

	public synchronized void stop() {
		running = false;
		closeQuietly(http);
		closeQuietly(control);
		if (media != null) {
			media.stop();
		}
		dropClients();
	}

	/** Closes the open control and HTTP connections, as a lost network would; the server keeps listening. */
	public void dropClients() {
		synchronized (sockets) {
			for (Closeable c : new ArrayList<Closeable>(sockets)) {
				closeQuietly(c);
			}
		}
	}

	public int getControlPort() {
		return controlPort;
	}

	public int getMediaPort() {
		return mediaPort;
	}

	public String getCityListUrl() {
		return "http://" + HOST + ":" + httpPort + "/CityList.xml";
	}

	/** Talk (OA) frames received from the app on all data channels. */
	public int getTalkFrames() {
		return media == null ? 0 : media.talkFrames.get();
	}

	/** Starts a server and waits. Arguments: [--single] [httpPort [controlPort [mediaPort]]]. */
	public static void main(String[] args) throws Exception {
		boolean single = false;
		int[] ports = new int[3];
		int n = 0;
		for (String a : args) {
			if (a.equals("--single")) {
				single = true;
			} else if (n < 3) {
				ports[n++] = Integer.parseInt(a);
			}
		}
		VideoServer server = new VideoServer(ports[0], ports[1], ports[2], single);
		server.start();
		System.out.println("Stand-in video server (" + (single ? "single device" : "domain mode") + ")");
		System.out.println("City list: " + server.getCityListUrl());
		System.out.println("Control: " + HOST + ":" + server.getControlPort() + ", media: " + HOST + ":"
				+ server.getMediaPort() + ", user " + USER + " / " + PASSWORD);
		Thread.currentThread().join();
	}

	void log(String command) {
		commands.add(command);
		System.out.println("[standin] " + command);
	}

	private void accept(final ServerSocket server, final String name, final boolean isControl) {
		daemon(name, new Runnable() {
			public void run() {
				while (running) {
					final Socket s;
					try {
						s = server.accept();
					} catch (IOException e) {
						return;
					}
					sockets.add(s);
					daemon(name, new Runnable() {
						public void run() {
							try {
								if (isControl) {
									new Session(s).run();
								} else {
									serveHttp(s);
								}
							} catch (IOException e) {
								// peer gone
							} finally {
								closeQuietly(s);
								sockets.remove(s);
							}
						}
					});
				}
			}
		});
	}

	/** Any GET answers the city list naming this server's control port. */
	private void serveHttp(Socket s) throws IOException {
		if (readHead(s.getInputStream()) == null) {
			return;
		}
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CityList><City Name=\"Local\"><Server Address=\"" + HOST
				+ "\" Port=\"" + controlPort
				+ "\" Title=\"Stand-in\" EPID=\"system\" FixAddress=\"true\"/></City></CityList>\n";
		byte[] body = xml.getBytes(StandardCharsets.UTF_8);
		String head = "HTTP/1.0 200 OK\r\nContent-Type: text/xml; charset=utf-8\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n";
		OutputStream out = s.getOutputStream();
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	/** One control connection: login, then request/response packets and keepalives both ways. */
	private final class Session {
		final Socket socket;
		final boolean extended = !singleDevice;
		DataInputStream in;
		OutputStream out;
		volatile boolean open = true;

		Session(Socket socket) {
			this.socket = socket;
		}

		void run() throws IOException {
			socket.setTcpNoDelay(true);
			socket.setSoTimeout(IDLE_TIMEOUT * 3 * 1000);
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
			if (!login()) {
				return;
			}
			daemon("standin-keepalive", new Runnable() {
				public void run() {
					try {
						while (open) {
							Thread.sleep(KEEPALIVE_SEND * 1000L);
							send((byte) 2, (byte) 1, 0, (byte) (extended ? 5 : 151), null, null);
						}
					} catch (InterruptedException e) {
						// stopped
					} catch (IOException e) {
						open = false;
					}
				}
			});
			try {
				byte[] head = new byte[extended ? PacketHeader.EXTENDED_LENGTH : PacketHeader.LENGTH];
				while (open) {
					in.readFully(head);
					PacketHeader h = new PacketHeader(extended);
					PacketHeader.parse(ByteBuffer.wrap(head), h);
					if (!h.isValid()) {
						break;
					}
					byte[] body = new byte[h.bodyLength];
					in.readFully(body);
					if (h.type != 1 || h.subtype != 1) {
						continue;
					}
					String reply = answer(body, puidOf(h.businessFlags), h.messageType);
					send((byte) 1, (byte) 2, h.requestId, h.messageType, h.businessFlags,
							reply.getBytes(StandardCharsets.UTF_8));
				}
			} finally {
				open = false;
			}
		}

		/** Login: the POST, the 36-byte challenge, the 16-byte mac, the 48-byte login reply. */
		private boolean login() throws IOException {
			Map<String, String> form = readPost(in);
			if (form == null) {
				return false;
			}
			lastLogin = form;
			String account = form.get("Account");
			String password = account == null ? null : model.users.get(account);
			if (password == null) {
				System.out.println("[standin] login refused: unknown user " + account);
				writeRaw(ByteBuffer.allocate(36).putInt(STATUS_UNKNOWN_USER).array());
				return false;
			}
			byte[] challenge = new byte[32];
			random.nextBytes(challenge);
			writeRaw(ByteBuffer.allocate(36).putInt(0).put(challenge).array());
			byte[] mac = new byte[16];
			in.readFully(mac);
			byte[] expected = MD5Utils.md5(ByteBuffer.allocate(48).put(challenge)
					.put(MD5Utils.md5(password.getBytes(StandardCharsets.UTF_8))).array());
			if (!Arrays.equals(mac, expected)) {
				System.out.println("[standin] login refused: wrong password for " + account);
				writeRaw(ByteBuffer.allocate(8).putInt(STATUS_BAD_PASSWORD).putInt(0).array());
				return false;
			}
			ByteBuffer reply = ByteBuffer.allocate(48);
			reply.putInt(0).putInt(40).putShort((short) KEEPALIVE_INTERVAL).putShort((short) IDLE_TIMEOUT);
			reply.put((byte) (extended ? 1 : 0)).put((byte) 0).put((byte) 1).put((byte) 0);
			reply.putInt(sessionSeq.getAndIncrement());
			byte[] uid = account.getBytes(StandardCharsets.UTF_8);
			reply.put(uid, 0, Math.min(uid.length, 27));
			writeRaw(reply.array());
			System.out.println("[standin] " + account + " logged in (" + (extended ? "domain mode" : "single device") + ")");
			return true;
		}

		private synchronized void writeRaw(byte[] b) throws IOException {
			out.write(b);
			out.flush();
		}

		/** A packet: header, then the body with at least one NUL, padded to a multiple of 8. */
		private void send(byte type, byte subtype, int requestId, byte messageType, byte[] flags, byte[] body)
				throws IOException {
			int padded = body == null ? 0 : (body.length + 1 + 7) / 8 * 8;
			ByteBuffer b = ByteBuffer.allocate((extended ? PacketHeader.EXTENDED_LENGTH : PacketHeader.LENGTH) + padded);
			new PacketHeader(extended).fill(b, false, type, subtype, requestId, padded, messageType, flags);
			if (body != null) {
				b.put(body);
			}
			writeRaw(b.array());
		}
	}

	/** The PUID in the business flags (NUL-padded), or null. */
	private static String puidOf(byte[] flags) {
		if (flags == null) {
			return null;
		}
		int n = 0;
		while (n < flags.length && flags[n] != 0) {
			n++;
		}
		return n == 0 ? null : new String(flags, 0, n, StandardCharsets.UTF_8);
	}

	/** A request as the handlers see it. */
	private static final class Request {
		String type;
		String idx;
		String opt;
		Node param;
		/** ObjSets/Res of a common message, or null. */
		Node obj;
		DeviceModel.Pu pu;
	}

	/** The reply to one request body (custom or common request). */
	String answer(byte[] body, String flagsPuid, byte messageType) {
		int len = body.length;
		while (len > 0 && body[len - 1] == 0) {
			len--;
		}
		XmlDocument doc = new XmlDocument();
		doc.setEncoding("utf-8");
		Node parsed = len == 0 ? null : XmlDocument.parse(body, 0, len);
		Node msg = XmlDocument.getChild(parsed, "Msg");
		Node cmd = XmlDocument.getChild(msg, "Cmd");
		if (cmd == null) {
			Node root = doc.createRoot("Msg", "Name", "CUCommonMsgRsp");
			doc.addElement(root, "Cmd", "NUErrorCode", String.valueOf(ERR_BAD_PARAM));
			return doc.toString();
		}
		if ("CUCustomMsgReq".equals(XmlDocument.getValue(msg, "Name"))) {
			String opt = XmlDocument.getValue(cmd, "OptID");
			Node root = doc.createRoot("Msg", "Name", "CUCustomMsgRsp");
			Node rc = doc.addElement(root, "Cmd", "Type", "CTL", "OptID", opt);
			int code = custom(opt, cmd, doc, rc);
			doc.setAttributes(rc, "NUErrorCode", String.valueOf(code));
			return doc.toString();
		}
		Node root = doc.createRoot("Msg", "Name", "CUCommonMsgRsp", "DomainRoad", XmlDocument.getValue(msg, "DomainRoad"));
		Node rc = doc.addElement(root, "Cmd", "Type", XmlDocument.getValue(cmd, "Type"));
		Node obj = XmlDocument.getChild(XmlDocument.getChild(msg, "ObjSets"), "Res");
		String puid = flagsPuid;
		if (puid == null && obj != null) {
			puid = XmlDocument.getValue(obj, "ObjID");
		}
		if (singleDevice) {
			puid = model.pus.get(0).puid;
		}
		DeviceModel.Pu pu = puid == null ? null : model.find(puid);
		int nuCode = flagsPuid != null && pu == null ? ERR_NO_RESOURCE : 0;
		String firstOpt = null;
		Vector<Node> dsts = new Vector<Node>();
		XmlDocument.collectChildren(cmd, "DstRes", dsts);
		if (dsts.isEmpty() && messageType == 9 && pu != null) {
			// non-extended talk: a Cmd with no DstRes
			Request q = new Request();
			q.pu = pu;
			q.type = "OA";
			q.idx = "0";
			q.opt = "CTL_SCHEDULER_StartTalk";
			Node out = doc.addElement(rc, "DstRes", "Type", q.type, "Idx", q.idx, "OptID", q.opt);
			finish(doc, out, talk(q, doc, out, q.type, q.idx));
			firstOpt = q.opt;
		}
		for (Node dst : dsts) {
			if (nuCode != 0) {
				break;
			}
			Request q = new Request();
			q.pu = pu;
			q.type = XmlDocument.getValue(dst, "Type");
			q.idx = XmlDocument.getValue(dst, "Idx");
			q.opt = XmlDocument.getValue(dst, "OptID");
			q.param = XmlDocument.getChild(dst, "Param");
			q.obj = obj;
			if (firstOpt == null) {
				firstOpt = q.opt;
			}
			Node out = doc.addElement(rc, "DstRes", "Type", q.type, "Idx", q.idx, "OptID", q.opt);
			int code;
			try {
				code = common(q, doc, out);
			} catch (RuntimeException e) {
				e.printStackTrace();
				code = ERR_BAD_PARAM;
			}
			finish(doc, out, code);
		}
		doc.setAttributes(rc, "OptID", firstOpt, "NUErrorCode", String.valueOf(nuCode));
		return doc.toString();
	}

	/** Sets ErrorCode; a successful DstRes always carries a Param. */
	private static void finish(XmlDocument doc, Node out, int code) {
		doc.setAttributes(out, "ErrorCode", String.valueOf(code));
		if (code == 0 && XmlDocument.getChild(out, "Param") == null) {
			doc.addElement(out, "Param");
		}
	}

	/** The custom (CUI) queries of the device tree and logic groups. */
	private int custom(String opt, Node cmd, XmlDocument doc, Node rc) {
		if ("CTL_CUI_QueryDomainRoad".equals(opt)) {
			Node sets = doc.addElement(rc, "DomainRoadSets", "SystemName", DeviceModel.SYSTEM_NAME, "SystemDescription",
					"Stand-in video server");
			doc.addElement(sets, "DomainRoad", "Name", DeviceModel.DOMAIN);
			return 0;
		}
		if ("CTL_CUI_QueryPUIDSets".equals(opt)) {
			Node req = XmlDocument.getChild(cmd, "PUIDSets");
			String road = XmlDocument.getValueOrDefault(req, "DomainRoad", "");
			int offset = FileUtils.parseIntOr(XmlDocument.getValue(req, "Offset"), 0);
			int count = FileUtils.parseIntOr(XmlDocument.getValue(req, "Count"), Integer.MAX_VALUE);
			List<DeviceModel.Pu> all = model.pusOf(road);
			Node sets = doc.addElement(rc, "PUIDSets", "DomainRoad", road, "Offset", String.valueOf(offset), "Total",
					String.valueOf(all.size()));
			for (int i = offset; i < all.size() && i - offset < count; i++) {
				DeviceModel.Pu pu = all.get(i);
				Node p = doc.addText(sets, "PUID", pu.puid);
				doc.setAttributes(p, "ResType", "SELF", "ModelType", pu.modelType, "ResIdx", "0", "Name", pu.name,
						"Description", pu.description, "Enable", "1", "Online", "1", "Immitted", "0", "ModelName",
						"Stand-in " + pu.modelType, "ManufactureID", "standin", "HardwareVersion", "1.0",
						"SoftwareVersion", "1.0", "Longitude", String.valueOf(pu.lng), "Latitude", String.valueOf(pu.lat));
			}
			return 0;
		}
		if ("CTL_CUI_QueryPUIDRes".equals(opt)) {
			Vector<Node> asked = new Vector<Node>();
			XmlDocument.collectChildren(cmd, "PUID", asked);
			int found = 0;
			for (Node a : asked) {
				DeviceModel.Pu pu = model.find(XmlDocument.getText(a));
				if (pu == null) {
					continue;
				}
				found++;
				Node p = doc.addElement(rc, "PUID", "PUID", pu.puid, "Enable", "1", "Online", "1", "Immitted", "0");
				doc.addElement(p, "Res", "Type", "SELF", "Idx", "0", "Name", pu.name, "Description", pu.description,
						"Enable", "1");
				for (DeviceModel.Res r : pu.resources) {
					doc.addElement(p, "Res", "Type", r.type, "Idx", String.valueOf(r.idx), "Name", r.name, "Description",
							r.description, "Enable", "1");
				}
			}
			return asked.size() == 1 && found == 0 ? ERR_NO_RESOURCE : 0;
		}
		if ("CTL_CUI_QueryLogicGroupInfo".equals(opt)) {
			doc.addElement(rc, "LogicGroup", "Index", String.valueOf(DeviceModel.GROUP_INDEX), "Name",
					DeviceModel.GROUP_NAME, "LastRefreshTime", String.valueOf(System.currentTimeMillis() / 1000),
					"RefreshInterval", "0");
			return 0;
		}
		if ("CTL_CUI_QueryLogicGroupNode".equals(opt) || "CTL_CUI_QueryLogicGroupResource".equals(opt)) {
			Node req = XmlDocument.getChild(cmd, "LogicGroup");
			if (FileUtils.parseIntOr(XmlDocument.getValue(req, "Index"), -1) != DeviceModel.GROUP_INDEX) {
				return ERR_NO_RESOURCE;
			}
			String nodeIndex = XmlDocument.getValue(req, "NodeIndex");
			int offset = FileUtils.parseIntOr(XmlDocument.getValue(req, "Offset"), 0);
			int count = FileUtils.parseIntOr(XmlDocument.getValue(req, "Count"), Integer.MAX_VALUE);
			int n = 0;
			if (opt.endsWith("Node")) {
				for (DeviceModel.GroupNode g : model.groupNodes) {
					if ((nodeIndex == null || nodeIndex.equals(String.valueOf(g.parent))) && n++ >= offset
							&& n - offset <= count) {
						doc.addElement(rc, "Node", "Index", String.valueOf(g.index), "Name", g.name, "ParentNode_Index",
								String.valueOf(g.parent));
					}
				}
				return 0;
			}
			for (DeviceModel.GroupNode g : model.groupNodes) {
				if (!String.valueOf(g.index).equals(nodeIndex)) {
					continue;
				}
				for (String[] ch : g.channels) {
					DeviceModel.Pu pu = model.find(ch[0]);
					DeviceModel.Res r = pu.find("IV", ch[1]);
					if (n++ >= offset && n - offset <= count) {
						doc.addElement(rc, "Res", "PUID", pu.puid, "Name", pu.name + " " + r.name, "Idx", ch[1],
								"Description", r.description, "Enable", "1", "ParentNode_Index", nodeIndex);
					}
				}
			}
			return 0;
		}
		System.out.println("[standin] unsupported custom request " + opt);
		return ERR_UNSUPPORTED;
	}

	/** The common (CUCommonMsgReq) requests, one DstRes each. */
	private int common(Request q, XmlDocument doc, Node out) {
		String opt = q.opt == null ? "" : q.opt;
		if (!opt.equals("CTL_SCHEDULER_RequestTokenSets") && q.pu == null) {
			return ERR_NO_RESOURCE;
		}
		DeviceModel.Pu pu = q.pu;
		if (opt.equals("CFG_COMMONRES_Desc")) {
			Node res = doc.addText(doc.addElement(out, "Param"), "Res", pu.puid);
			doc.setAttributes(res, "ResType", "SELF", "Name", pu.name, "Desc", pu.description, "Enable", "1");
			return 0;
		}
		if (opt.equals("CFG_ST_PUID")) {
			doc.addElement(out, "Param", "Value", pu.puid);
			return 0;
		}
		if (opt.equals("CFG_ST_ResDescSets")) {
			Node station = doc.addElement(doc.addElement(out, "Param"), "Station", "Name", pu.name, "Desc", pu.description);
			for (DeviceModel.Res r : pu.resources) {
				doc.addElement(station, "Res", "Type", r.type, "Idx", String.valueOf(r.idx), "Name", r.name,
						"Description", r.description, "Enable", "1");
			}
			return 0;
		}
		if (opt.equals("CTL_SCHEDULER_StartStream")) {
			if (q.obj == null) {
				return ERR_BAD_PARAM;
			}
			return stream(q, doc, out, XmlDocument.getValue(q.obj, "Type"), XmlDocument.getValue(q.obj, "Idx"));
		}
		if (opt.equals("CTL_COMMONRES_StartStream_PullMode")) {
			return stream(q, doc, out, q.type, q.idx);
		}
		if (opt.equals("CTL_SCHEDULER_StartTalk") || opt.equals("CTL_SCHEDULER_StartCall")) {
			return talk(q, doc, out, q.obj == null ? "OA" : XmlDocument.getValue(q.obj, "Type"),
					q.obj == null ? q.idx : XmlDocument.getValue(q.obj, "Idx"));
		}
		if (opt.equals("CTL_SCHEDULER_RequestTokenSets")) {
			int n = Math.max(1, Math.min(16, FileUtils.parseIntOr(XmlDocument.getValue(q.param, "TokenNum"), 1)));
			Node param = doc.addElement(out, "Param");
			for (int i = 0; i < n; i++) {
				Node t = doc.addText(param, "Token", media.register(new MediaServer.Spec()));
				doc.setAttributes(t, "IP", HOST, "Port", String.valueOf(mediaPort));
			}
			return 0;
		}
		if (opt.equals("CFG_ODL_ConnectStatus") || opt.equals("CTL_ODL_SetStatus")) {
			if (pu.find("ODL", q.idx) == null) {
				return ERR_NO_RESOURCE;
			}
			if (opt.equals("CTL_ODL_SetStatus")) {
				int status = FileUtils.parseIntOr(XmlDocument.getValue(q.param, "Status"), -1);
				if (status < 0 || status > 2) {
					return ERR_BAD_PARAM;
				}
				model.odlStatus.put(pu.puid + "/" + q.idx, status);
				logCommand(q);
				return 0;
			}
			doc.addElement(out, "Param", "Value", String.valueOf(model.odlStatus(pu.puid, Integer.parseInt(q.idx))));
			return 0;
		}
		if (opt.equals("CFG_OA_Decoder")) {
			if (pu.find("OA", q.idx) == null) {
				return ERR_NO_RESOURCE;
			}
			doc.addElement(out, "Param", "Value", "ADPCM");
			return 0;
		}
		if (opt.startsWith("CTL_PTZ_")) {
			if (pu.find("PTZ", q.idx) == null) {
				return ERR_NO_RESOURCE;
			}
			logCommand(q);
			return 0;
		}
		if (opt.equals("CTL_SG_TransparenceCom")) {
			return recordList(q, doc, out);
		}
		if (opt.startsWith("CTL_SG_CEFSVODFile_") || opt.equals("CTL_SC_VODFile")) {
			return vod(q, doc, out);
		}
		if (opt.startsWith("CTL_SG_CEFSDownLoadSnapshot_") || opt.equals("CTL_SC_DownLoadFile")) {
			return download(q, doc, out);
		}
		if (opt.equals("CTL_SC_QueryFiles")) {
			return fileList(q, doc, out);
		}
		System.out.println("[standin] unsupported request " + q.type + " " + opt);
		return ERR_UNSUPPORTED;
	}

	/** A live stream of IV (video), IA (audio) or GPS: a token on the media port. */
	private int stream(Request q, XmlDocument doc, Node out, String type, String idx) {
		if (q.pu.find(type, idx) == null) {
			return ERR_NO_RESOURCE;
		}
		MediaServer.Spec spec = new MediaServer.Spec();
		spec.kind = "IV".equals(type) ? MediaServer.Kind.VIDEO : "IA".equals(type) ? MediaServer.Kind.AUDIO
				: "GPS".equals(type) ? MediaServer.Kind.GPS : null;
		if (spec.kind == null) {
			return ERR_UNSUPPORTED;
		}
		spec.puid = q.pu.puid;
		spec.idx = Integer.parseInt(idx);
		tokenParam(doc, out, media.register(spec));
		return 0;
	}

	/** Talk/call on an OA: a token whose channel takes the app's audio (and sends audio down for talk). */
	private int talk(Request q, XmlDocument doc, Node out, String type, String idx) {
		if (!"OA".equals(type) || q.pu.find(type, idx) == null) {
			return ERR_NO_RESOURCE;
		}
		MediaServer.Spec spec = new MediaServer.Spec();
		spec.kind = MediaServer.Kind.TALK;
		spec.puid = q.pu.puid;
		spec.idx = Integer.parseInt(idx);
		spec.talkDown = q.opt.equals("CTL_SCHEDULER_StartTalk");
		log(q.pu.puid + " OA" + idx + " " + q.opt);
		tokenParam(doc, out, media.register(spec));
		return 0;
	}

	private void tokenParam(XmlDocument doc, Node out, String token) {
		doc.addElement(out, "Param", "IP", HOST, "Port", String.valueOf(mediaPort), "Token", token);
	}

	/** Recording list: ReqData (command, channel or channel mask, begin, end, flags; BE ints) → RspData. */
	private int recordList(Request q, XmlDocument doc, Node out) {
		if (q.pu.find("SG", q.idx) == null) {
			return ERR_NO_RESOURCE;
		}
		byte[] req;
		try {
			req = Base64.getDecoder().decode(XmlDocument.getValue(q.param, "ReqData"));
		} catch (RuntimeException e) {
			return ERR_BAD_PARAM;
		}
		if (req.length < 16) {
			return ERR_BAD_PARAM;
		}
		ByteBuffer b = ByteBuffer.wrap(req);
		int command = b.getInt();
		int channel = b.getInt();
		long begin = b.getInt();
		long end = b.getInt();
		List<DeviceModel.Record> list = new ArrayList<DeviceModel.Record>();
		int recSize;
		if (command == 65556) {
			recSize = 12;
			if (q.pu.find("IV", String.valueOf(channel)) != null) {
				list.addAll(model.recordings(q.pu.puid, channel, begin, end));
			}
		} else if (command == 65572) {
			recSize = 8;
			for (int c = 0; c < 32; c++) {
				if ((channel & (1 << c)) != 0 && q.pu.find("IV", String.valueOf(c)) != null) {
					list.addAll(model.snapshots(q.pu.puid, c, begin, end));
				}
			}
			Collections.sort(list, new Comparator<DeviceModel.Record>() {
				public int compare(DeviceModel.Record a, DeviceModel.Record o) {
					return Long.compare(a.begin, o.begin);
				}
			});
		} else {
			return ERR_BAD_PARAM;
		}
		int page = Math.min(list.size(), RECORD_PAGE);
		boolean more = list.size() > page;
		ByteBuffer r = ByteBuffer.allocate(12 + (page + (more ? 1 : 0)) * recSize);
		r.putInt(command).putInt(0).putInt(recSize);
		for (int i = 0; i < page; i++) {
			DeviceModel.Record rec = list.get(i);
			if (command == 65556) {
				r.putInt((int) rec.begin).putInt((int) rec.end).putShort((short) flux()).put((byte) rec.reason).put((byte) 0);
			} else {
				r.putInt((int) rec.begin).put((byte) rec.channel).put((byte) 0).put((byte) rec.reason).put((byte) 0);
			}
		}
		if (more) {
			// a record with begin 0 ends this reply; the next int is where the next query starts
			r.putInt(0).putInt((int) list.get(page).begin);
		}
		doc.addElement(out, "Param", "RspData", Base64.getEncoder().encodeToString(r.array()));
		return 0;
	}

	/** The clip's bytes per second / 128: what the app multiplies by 128 and the duration to get a size. */
	private int flux() {
		return (int) Math.max(1, (long) clipFile().length * media.clip.fps / media.clip.units.size() / 128);
	}

	/** SC: the recordings (or, for StreamType PICTURE, the snapshots) of the camera named in ObjSets. */
	private int fileList(Request q, XmlDocument doc, Node out) {
		if (q.pu.find("SC", q.idx) == null || q.obj == null) {
			return ERR_NO_RESOURCE;
		}
		DeviceModel.Pu cam = model.find(XmlDocument.getValue(q.obj, "ObjID"));
		String ch = XmlDocument.getValue(q.obj, "Idx");
		if (cam == null || cam.find("IV", ch) == null) {
			return ERR_NO_RESOURCE;
		}
		boolean pictures = XmlDocument.getValueOrDefault(q.param, "StreamType", "").contains("PICTURE");
		long begin = parseLong(XmlDocument.getValue(q.param, "BeginTime"), 0);
		long end = parseLong(XmlDocument.getValue(q.param, "EndTime"), Long.MAX_VALUE);
		int offset = FileUtils.parseIntOr(XmlDocument.getValue(q.param, "Offset"), 0);
		int count = FileUtils.parseIntOr(XmlDocument.getValue(q.param, "Cnt"), Integer.MAX_VALUE);
		int channel = Integer.parseInt(ch);
		List<DeviceModel.Record> list = pictures ? model.snapshots(cam.puid, channel, begin, end)
				: model.recordings(cam.puid, channel, begin, end);
		Node res = doc.addElement(doc.addElement(out, "Param"), "Res", "ObjID", cam.puid, "Type", "IV", "Idx", ch);
		for (int i = offset; i < list.size() && i - offset < count; i++) {
			DeviceModel.Record rec = list.get(i);
			String name = fileName(rec, pictures);
			long size = pictures ? media.jpeg.length : (rec.end - rec.begin) * 128 * flux();
			Node f = doc.addElement(res, "File", "Name", name, "Path", (pictures ? "/snapshot/" : "/record/") + cam.puid
					+ "/" + channel + "/", "Size", String.valueOf(size), "BeginTime", String.valueOf(rec.begin), "EndTime",
					String.valueOf(rec.end));
			doc.addText(f, "Reason", DeviceModel.REASONS[rec.reason]);
		}
		return 0;
	}

	private static String fileName(DeviceModel.Record rec, boolean picture) {
		return rec.puid + "_" + rec.channel + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(rec.begin * 1000))
				+ (picture ? ".jpg" : ".avi");
	}

	/** {puid, channel, begin s} of an SC file name (path + PUID_channel_yyyyMMddHHmmss.ext), or null. */
	private static Object[] parseFileName(String name) {
		if (name == null) {
			return null;
		}
		String base = name.substring(name.lastIndexOf('/') + 1);
		String[] parts = base.split("[_.]");
		if (parts.length != 4) {
			return null;
		}
		try {
			long begin = new SimpleDateFormat("yyyyMMddHHmmss").parse(parts[2]).getTime() / 1000;
			return new Object[] { parts[0], Integer.valueOf(parts[1]), Long.valueOf(begin) };
		} catch (ParseException e) {
			return null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Playback of a recording. SG: BeginTime (recording begin + seek) to EndTime of channel ResIdx of the PU;
	 * SC: the file Name from StartTime s on. Pull mode answers a new token; push mode streams to the Token given.
	 */
	private int vod(Request q, XmlDocument doc, Node out) {
		MediaServer.Spec spec = new MediaServer.Spec();
		spec.kind = MediaServer.Kind.VOD;
		long at;
		if (q.opt.equals("CTL_SC_VODFile")) {
			if (q.pu.find("SC", q.idx) == null) {
				return ERR_NO_RESOURCE;
			}
			Object[] f = parseFileName(XmlDocument.getValue(q.param, "Name"));
			if (f == null) {
				return ERR_BAD_PARAM;
			}
			spec.puid = (String) f[0];
			spec.idx = (Integer) f[1];
			spec.begin = (Long) f[2];
			spec.end = spec.begin + DeviceModel.RECORD_SECONDS;
			at = spec.begin + parseLong(XmlDocument.getValue(q.param, "StartTime"), 0);
		} else {
			if (q.pu.find("SG", q.idx) == null) {
				return ERR_NO_RESOURCE;
			}
			spec.puid = q.pu.puid;
			spec.idx = FileUtils.parseIntOr(XmlDocument.getValue(q.param, "ResIdx"), 0);
			at = parseLong(XmlDocument.getValue(q.param, "BeginTime"), -1);
			spec.end = parseLong(XmlDocument.getValue(q.param, "EndTime"), at + DeviceModel.RECORD_SECONDS);
			spec.begin = at;
			for (DeviceModel.Record r : model.recordings(spec.puid, spec.idx, at - DeviceModel.RECORD_SECONDS, at)) {
				if (r.begin <= at && at < r.end) {
					spec.begin = r.begin;
				}
			}
		}
		DeviceModel.Pu cam = model.find(spec.puid);
		if (cam == null || cam.find("IV", String.valueOf(spec.idx)) == null || at < 0 || spec.end <= at) {
			return ERR_NO_RESOURCE;
		}
		spec.offset = at - spec.begin;
		System.out.println("[standin] VOD " + spec.puid + " IV" + spec.idx + " " + spec.begin + "+" + spec.offset + " to "
				+ spec.end + " (" + q.opt + ")");
		Node param = deliver(q, doc, out, spec);
		doc.setAttributes(param, "Length", String.valueOf(spec.end - spec.begin), "VideoFlag", "1", "AudioFlag", "0");
		return 0;
	}

	/** A snapshot (SG, or an SC .jpg) is the stand-in's JPEG; another SC file is the clip. Offset/Length cut it. */
	private int download(Request q, XmlDocument doc, Node out) {
		MediaServer.Spec spec = new MediaServer.Spec();
		spec.kind = MediaServer.Kind.DOWNLOAD;
		spec.puid = q.pu.puid;
		if (q.opt.equals("CTL_SC_DownLoadFile")) {
			String name = XmlDocument.getValue(q.param, "Name");
			if (q.pu.find("SC", q.idx) == null || parseFileName(name) == null) {
				return ERR_NO_RESOURCE;
			}
			byte[] whole = name.endsWith(".jpg") ? media.jpeg : clipFile();
			int off = (int) Math.min(whole.length, Math.max(0, parseLong(XmlDocument.getValue(q.param, "Offset"), 0)));
			long len = parseLong(XmlDocument.getValue(q.param, "Length"), -1);
			int n = len <= 0 ? whole.length - off : (int) Math.min(len, whole.length - off);
			spec.payload = Arrays.copyOfRange(whole, off, off + n);
		} else {
			if (q.pu.find("SG", q.idx) == null) {
				return ERR_NO_RESOURCE;
			}
			spec.payload = media.jpeg;
		}
		System.out.println("[standin] download " + spec.payload.length + " bytes (" + q.opt + ")");
		deliver(q, doc, out, spec);
		return 0;
	}

	/** The clip's units joined, built on first use (the clip never changes). */
	private byte[] clipFile() {
		byte[] file = clipFile;
		if (file == null) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (byte[] u : media.clip.units) {
				b.write(u, 0, u.length);
			}
			clipFile = file = b.toByteArray();
		}
		return file;
	}

	/** Pull mode (and SG requests without a Token): a new token in the Param; push mode: the Token named. */
	private Node deliver(Request q, XmlDocument doc, Node out, MediaServer.Spec spec) {
		String token = XmlDocument.getValue(q.param, "Token");
		if (q.opt.endsWith("_PullMode") || token == null) {
			Node param = doc.addElement(out, "Param");
			doc.setAttributes(param, "IP", HOST, "Port", String.valueOf(mediaPort), "Token", media.register(spec));
			return param;
		}
		media.assign(token, spec);
		return doc.addElement(out, "Param");
	}

	/** Logs "PUID TYPEIdx OptID k=v ..." of a control command. */
	private void logCommand(Request q) {
		StringBuilder sb = new StringBuilder(q.pu.puid + " " + q.type + q.idx + " " + q.opt);
		NamedNodeMap attrs = q.param == null ? null : q.param.getAttributes();
		for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
			sb.append(' ').append(attrs.item(i).getNodeName()).append('=').append(attrs.item(i).getNodeValue());
		}
		log(sb.toString());
	}

	static long parseLong(String s, long def) {
		try {
			return s == null ? def : Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** Reads an HTTP request head up to the blank line; null when the peer closes first. */
	static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int state = 0;
		while (state < 4 && b.size() < 16384) {
			int c = in.read();
			if (c < 0) {
				return null;
			}
			b.write(c);
			state = (c == '\r' && (state == 0 || state == 2)) || (c == '\n' && (state == 1 || state == 3)) ? state + 1
					: c == '\r' ? 1 : 0;
		}
		return b.toString("ISO-8859-1");
	}

	/** Reads a POST (head, then Content-Length bytes) and returns its form fields; null when the peer closes. */
	static Map<String, String> readPost(DataInputStream in) throws IOException {
		String head = readHead(in);
		if (head == null) {
			return null;
		}
		int length = 0;
		for (String line : head.split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
				length = FileUtils.parseIntOr(line.substring(colon + 1).trim(), 0);
			}
		}
		byte[] body = new byte[length];
		in.readFully(body);
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				try {
					form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				} catch (IllegalArgumentException e) {
					form.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		return form;
	}

	static Thread daemon(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
		return t;
	}

	static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}
