/*
 * Tests the control session's rules against hand-built bytes and small socket peers. Reply XML is
 * framed by frame and parsed through ProtocolUtil, and record pages are assembled directly in
 * ByteBuffers. Login is driven through CuiClient, either against serve, a one-shot peer that plays
 * fixed replies in step with the client, or against VideoServer. recordListReplies changes the
 * default time zone and locale and restores them in finally, so derived names and type texts come
 * out the same on any machine.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.w3c.dom.Node;

import protocol.ConnectParams;
import protocol.PacketHeader;
import standin.VideoServer;
import util.DES;
import util.MD5Utils;
import util.XmlDocument;

/** Rules of the control session: reply checks, the record list replies, login replies and redirect. */
public class ControlRulesTest {

	/**
	 * A peer for one connection at addr:port (0 = free): reads the client's POST, writes replies[0], and each further
	 * reply after reading the client's 16-byte answer; then waits for the client to close. No replies: closes at once.
	 */
	public static int serve(String addr, int port, final byte[]... replies) throws IOException {
		// A backlog of 1 and a single accept make each peer serve exactly one connection.
		final ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName(addr));
		Thread peer = new Thread(() -> {
			// Try-with-resources closes both sockets however the exchange ends.
			try (ServerSocket s = server; Socket c = s.accept()) {
				DataInputStream in = new DataInputStream(c.getInputStream());
				String head = "";
				// The request head is read byte by byte up to the blank line, so no body bytes are
				// consumed early.
				while (!head.endsWith("\r\n\r\n")) {
					head += (char) in.readByte();
				}
				// The regex pulls out the Content-Length value, and the whole body is consumed, so
				// the replies start only after the full POST.
				in.readFully(new byte[Integer.parseInt(head.replaceAll("(?s).*Content-Length: (\\d+).*", "$1"))]);
				for (int i = 0; i < replies.length; i++) {
					if (i > 0) {
						in.readFully(new byte[16]);
					}
					c.getOutputStream().write(replies[i]);
				}
				// The peer reads until the client closes, so it never hangs up first; the
				// replies.length check makes the no-reply case close at once.
				while (replies.length > 0 && in.read() != -1) {
				}
			} catch (IOException e) {
				// client gone
			}
		});
		// As a daemon, a peer the client never reaches cannot keep the JVM alive.
		peer.setDaemon(true);
		peer.start();
		// When port 0 is asked for, this returns the free port the system picked.
		return server.getLocalPort();
	}

	/** A control packet as received: header (80 bytes when extended) + body in the charset, NUL-padded to 8. */
	static byte[] frame(boolean extended, String xml, String charset) {
		byte[] body = xml.getBytes(Charset.forName(charset));
		// The body is padded to the next multiple of 8 and always gets at least one NUL: 20 bytes
		// become 24, and 16 bytes also become 24.
		ByteBuffer b = ByteBuffer.allocate((extended ? 80 : 28) + (body.length / 8 + 1) * 8);
		// remaining() is taken before fill writes, so it is the whole capacity, and subtracting
		// the header length leaves the padded body length; the arguments mean a response (subtype
		// 2), CUI message type 5 and request id 10, and "PU1" is written only into an extended
		// header.
		new PacketHeader(extended).fill(b, false, (byte) 1, (byte) 2, 10, b.remaining() - (extended ? 80 : 28), (byte) 5, "PU1".getBytes());
		b.put(body);
		return b.array();
	}

	static Node msg(String xml) {
		byte[] f = frame(false, xml, "UTF-8");
		// The offset 28 skips the basic header.
		return ProtocolUtil.findMsgNode(28, f, 0, f.length);
	}

	@Test
	public void replyChecks() {
		String ok = "<DstRes OptID=\"Q\" ErrorCode=\"0\"><Param Name=\"n\"/></DstRes>";
		// Rows show that a wrong OptID or a missing NUErrorCode gives 16388, that a DstRes
		// ErrorCode fails only checkResponse, and that a Cmd nested under PUIDSets is found only
		// by checkOptResponse.
		Object[][] rows = { // reply, checkResponse(.., "Q"), checkOptResponse(.., "Q")
				{ "<Msg><Cmd NUErrorCode=\"0\" OptID=\"Q\">" + ok + "</Cmd></Msg>", 0, 0 },
				{ "<Msg><Cmd NUErrorCode=\"21\" OptID=\"Q\">" + ok + "</Cmd></Msg>", 21, 21 },
				{ "<Msg><Cmd NUErrorCode=\"0\" OptID=\"P\"><DstRes OptID=\"P\" ErrorCode=\"0\"/></Cmd></Msg>", 16388, 16388 },
				{ "<Msg><Cmd NUErrorCode=\"0\" OptID=\"Q\"><DstRes OptID=\"Q\" ErrorCode=\"33\"/></Cmd></Msg>", 33, 0 },
				{ "<Msg><Cmd OptID=\"Q\">" + ok + "</Cmd></Msg>", 16388, 16388 },
				{ "<Msg><PUIDSets><Cmd NUErrorCode=\"0\" OptID=\"Q\"/></PUIDSets></Msg>", 16388, 0 } };
		for (Object[] r : rows) {
			// The arrays are in-out: on success checkResponse moves its entry down to the Param
			// element, while checkOptResponse leaves its entry on Cmd, as the two asserts below
			// check.
			Node[] param = { msg((String) r[0]) }, cmd = { param[0] };
			assertEquals((String) r[0], r[1], ProtocolUtil.checkResponse(param, "Q"));
			assertEquals((String) r[0], r[2], ProtocolUtil.checkOptResponse(cmd, "Q"));
			assertTrue(r[1].equals(0) == "Param".equals(param[0].getNodeName()));
			assertTrue(r[2].equals(0) == "Cmd".equals(cmd[0].getNodeName()));
		}
		// no OptID asked: any is accepted
		String other = "<Msg><Cmd NUErrorCode=\"0\" OptID=\"P\"><DstRes OptID=\"P\" ErrorCode=\"0\"/></Cmd></Msg>";
		assertEquals(0, ProtocolUtil.checkResponse(new Node[] { msg(other) }, null));
		assertEquals(0, ProtocolUtil.checkOptResponse(new Node[] { msg(other) }, null));

		// the XML follows the 80- or 28-byte header and is decoded in the charset it declares
		String gbk = "<?xml version=\"1.0\" encoding=\"GBK\"?><Msg><Cmd NUErrorCode=\"0\">"
				+ ok.replace("\"n\"", "\"南门\"") + "</Cmd></Msg>";
		byte[] f = frame(true, gbk, "GBK");
		Node[] out = new Node[1];
		// With extended set, the XML is read at offset 80, and the GBK declaration decodes the
		// Chinese name correctly.
		assertEquals(0, ProtocolUtil.parseResponse(true, f, 0, f.length, out, "Q"));
		assertEquals("南门", XmlDocument.getValue(out[0], "Name"));
		// The same frame read as basic starts at offset 28, inside the flag bytes, so it does not
		// parse and gives 16388.
		assertEquals(16388, ProtocolUtil.parseResponse(false, f, 0, f.length, out, "Q"));
		f = frame(false, "<Reply/>", "UTF-8");
		// A reply without Msg and Cmd also gives 16388.
		assertEquals(16388, ProtocolUtil.parseResponse(false, f, 0, f.length, out, "Q"));
	}

	static String rec(MediaTarget m) {
		return m.name + " " + m.size + " " + m.beginTime + "-" + m.endTime + " " + m.type + " " + m.puid + m.resType + m.resIdx;
	}

	@Test
	public void recordListReplies() {
		TimeZone zone = TimeZone.getDefault();
		Locale locale = Locale.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Locale.setDefault(Locale.US);
		try {
			// recordings in 16-byte records: two, then begin 0 and the cursor of the next page
			ByteBuffer b = ByteBuffer.allocate(12 + 3 * 16).putInt(65556).putInt(0).putInt(16);
			b.putInt(1709622489).putInt(1709622489 + 60).putShort((short) 4).put((byte) 1).position(12 + 16);
			b.putInt(1735689598).putInt(1735689598 + 2).putShort((short) 1).put((byte) 9).position(12 + 32);
			// A record whose begin is 0 ends the page, and its next int is the cursor for the
			// following page, so parseRecordFile returns false to ask for more.
			b.putInt(0).putInt(1735689600);
			List<MediaTarget> list = new ArrayList<>();
			long[] cursor = { 0 };
			assertFalse(ProtocolUtil.parseRecordFile("PU1", "IV", 2, list, 65556, b.array(), cursor));
			assertEquals(1735689600, cursor[0]);
			assertEquals(2, list.size());
			// The sizes asserted here equal duration × flux × 128: 60 × 4 × 128 = 30720 and 2 × 1
			// × 128 = 256; type 1 reads as "manual record" and type 9 has no text.
			assertEquals("24030570809.avi 30720 1709622489-1709622549 manual record PU1IV2", rec(list.get(0)));
			assertEquals("241231235958.avi 256 1735689598-1735689600 null PU1IV2", rec(list.get(1)));

			// a two-hour recording at flux 3000 is larger than an int holds
			b = ByteBuffer.allocate(12 + 16).putInt(65556).putInt(0).putInt(16);
			b.putInt(1709622489).putInt(1709622489 + 7200).putShort((short) 3000);
			list.clear();
			assertTrue(ProtocolUtil.parseRecordFile("PU1", "IV", 2, list, 65556, b.array(), cursor));
			// 7200 × 3000 × 128 = 2764800000, which is above Integer.MAX_VALUE, so the size must
			// be computed in a long; with no terminator this is the last page, and the call
			// returns true.
			assertEquals("2764800000", list.get(0).size);

			// snapshots in 8-byte records, no terminator (the last page); a short tail is no record
			b = ByteBuffer.allocate(12 + 8 + 4).putInt(65572).putInt(0).putInt(8);
			b.putInt(1709622489).put((byte) 3).put((byte) 0).put((byte) 2);
			list.clear();
			// The cursor keeps its earlier value because this page has no terminator, and the 4
			// trailing bytes are shorter than a record, so they are skipped.
			assertTrue(ProtocolUtil.parseRecordFile("PU1", "IV", 0, list, 65572, b.array(), cursor));
			assertEquals(1735689600, cursor[0]);
			assertEquals(1, list.size());
			assertEquals("24030570809_3.jpg 96256 1709622489-1709622489 alarm occurs PU1IV0", rec(list.get(0)));
		} finally {
			TimeZone.setDefault(zone);
			Locale.setDefault(locale);
		}
	}

	@Test
	public void repliedRequestsLeaveTheQueue() throws Exception {
		VideoServer server = new VideoServer();
		server.start();
		client = new CuiClient();
		ConnectParams params = new ConnectParams();
		params.account = VideoServer.USER;
		try {
			assertEquals(0, client.login("127.0.0.1", server.getControlPort(), MD5Utils.md5(VideoServer.PASSWORD.getBytes()), params));
			// fire-and-forget PTZ commands, one after another, well past the queue's limit of 1000
			byte[] stop = "<Msg Name=\"CUCommonMsgReq\"><Cmd Type=\"CTL\"><DstRes Type=\"PTZ\" Idx=\"0\" OptID=\"CTL_PTZ_StopTurn\"/></Cmd></Msg>".getBytes();
			for (int i = 0; i < 1200; i++) {
				// (byte) -105 is 151 unsigned, the message type that routes to the PU named in the
				// businessFlags "PU0001".
				assertEquals(0, client.sendRequest(stop, 10 + i, (byte) -105, "PU0001".getBytes()));
				long end = System.currentTimeMillis() + 5000;
				// The client is pumped until the server has seen this command or 5 s pass, so each
				// request is answered before the next one is sent.
				while (server.commands.size() <= i && System.currentTimeMillis() < end) {
					assertEquals(0, client.receive());
				}
				// Exactly one command arrives per send; a request still queued would break this
				// check past the queue's limit.
				assertEquals(i + 1, server.commands.size());
			}
		} finally {
			client.close();
			server.stop();
		}
	}

	/** Session keys whose bytes read alike as digits without a separator (1,23 and 12,3) get their own ciphers. */
	@Test
	public void cipherPerSessionKey() {
		assertNotSame(DES.getInstance(new byte[] { 1, 23, 0, 0, 0, 0, 0, 0 }), DES.getInstance(new byte[] { 12, 3, 0, 0, 0, 0, 0, 0 }));
	}

	/**
	 * The field keeps the last client, so loginRepliesAndRedirect can read isExtended after login
	 * has closed it.
	 */
	CuiClient client;

	int login(boolean fixAddress, int port) throws Exception {
		client = new CuiClient();
		client.setRedirectEnabled(fixAddress);
		try {
			// A zero 16-byte password digest is enough, since these peers check nothing; close
			// runs even when login throws.
			return client.login("127.0.0.1", port, new byte[16], new ConnectParams());
		} finally {
			client.close();
		}
	}

	static byte[] challenge(int status) {
		// 36 bytes with the status in the first int and the rest zero.
		return ByteBuffer.allocate(36).putInt(status).array();
	}

	/** Login reply with a payload of n bytes: keepalive 10 s, idle timeout 30 s, extended, not encrypted, rest 0. */
	static byte[] reply(int n) {
		// The fields are status 0 and payload length n, then the 8 bytes the comment lists,
		// zero-filled up to n.
		return ByteBuffer.allocate(8 + n).putInt(0).putInt(n).putShort((short) 10).putShort((short) 30).put((byte) 1).array();
	}

	static byte[] redirect(String attrs) {
		String xml = "<?xml version=\"1.0\"?><Redirect " + attrs + "><Result>moved</Result></Redirect>";
		return ("HTTP/1.0 200 OK\r\nContent-Length: " + xml.length() + "\r\n\r\n" + xml).getBytes();
	}

	@Test
	public void loginRepliesAndRedirect() throws Exception {
		// A non-zero challenge status s comes back as 24876 + s.
		assertEquals(24876 + 3, login(false, serve("127.0.0.1", 0, challenge(3))));
		// a shorter reply that ends at a field boundary is read as far as it goes
		assertEquals(0, login(false, serve("127.0.0.1", 0, challenge(0), reply(12))));
		assertTrue(client.isExtended());
		// 13 bytes stop one byte into a field, which gives 24680, unlike the 12 bytes above.
		assertEquals(24680, login(false, serve("127.0.0.1", 0, challenge(0), reply(13))));
		assertEquals(25080, login(false, serve("127.0.0.1", 0, redirect("ErrorCode=\"7\""))));
		// A redirect with an error code, or with an address but no port, gives 25080.
		assertEquals(25080, login(false, serve("127.0.0.1", 0, redirect("ErrorCode=\"0\" Addr=\"127.0.0.2\""))));

		// redirected: to the address given, or with FixAddress to the first host on the port given
		for (boolean fixAddress : new boolean[] { false, true }) {
			int port = serve("127.0.0.2", 0, challenge(0), reply(12));
			serve("127.0.0.1", port, challenge(1));
			int code = login(fixAddress, serve("127.0.0.1", 0, redirect("ErrorCode=\"0\" Addr=\"127.0.0.2:" + port + "\"")));
			assertEquals(fixAddress ? 24876 + 1 : 0, code);
		}
	}
}
