/*
 * Runs a session with a server over a CRSocket. login is a state machine: it connects and posts an
 * HTTP-style request, then either follows an XML redirect by logging in again, or answers a binary
 * challenge with an MD5 digest, reads session parameters, sets up DES and opens a non-blocking
 * selector. After that, the send methods queue padded, optionally encrypted packets in
 * pendingQueue. Another thread must call receive repeatedly to write those packets, read replies,
 * match them to requests by id, and wake waiters or run callbacks. pendingQueue is guarded by its
 * own lock, and each request's own monitor carries the wait and notify.
 */
package app.device;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import protocol.ConnectParams;
import protocol.Packet;
import protocol.PacketHeader;
import util.CRSocket;
import util.DES;
import util.FileUtils;
import util.MD5Utils;
import util.XmlDocument;

public class CuiClient {

    /**
     * Zero-filled business flags of FLAGS_LENGTH bytes, used whenever a caller passes null flags.
     */
    private static final byte[] blankBytes = new byte[PacketHeader.FLAGS_LENGTH];

    private CRSocket connector;
    /**
     * Current login step, 0 through 6; login only starts from 0 and sets it back to 0 before
     * following a redirect.
     */
    private byte state = 0;
    /**
     * One DES instance shared by every packet; null unless the server asked for encryption, and
     * null again after closeCipher, so bodies then pass untouched.
     */
    private DES cipher;
    /**
     * Holds every request that is unsent or awaiting its reply, always accessed under its own
     * lock; entries with requestId 0 are keep-alives and leave as soon as they are written.
     */
    private Queue pendingQueue = new LinkedList();
    private Selector selector = null;
    private int sessionId;
    /**
     * keepAliveInterval and idleTimeout are seconds read by parseHeader; receive multiplies them
     * by 1000.
     */
    private short keepAliveInterval;
    private short idleTimeout;
    private byte clientType;
    private byte flags;
    /**
     * extendedFlag 1 selects the longer header; encryptFlag 1 enables DES and marks outgoing
     * headers as encrypted. Both stay 0 until parseHeader runs.
     */
    private byte extendedFlag;
    private byte encryptFlag;
    /**
     * Milliseconds sendAndWait waits; the constructor sets 30000, and 0 makes Object.wait block
     * until notified.
     */
    private long timeout;
    private final byte[] sessionKeyBytes = new byte[8];
    /**
     * Both timestamps use 0 as unset: lastSentTime 0 makes the first receive pass queue a
     * keep-alive, and receive seeds lastReceivedTime on its first call.
     */
    private long lastSentTime;
    private long lastReceivedTime;
    /**
     * Header-only packet built once at login; receive rewinds and re-queues this same buffer
     * whenever a keep-alive is due.
     */
    private ByteBuffer keepAlivePacket;
    private String userId;
    private ResponseHandler listener;
    /**
     * receive skips reading and writing while the queue holds more than this many entries.
     */
    private final int maxQueueSize = 1000;
    private final int maxBufferSize = 1000;
    /**
     * When true, a redirect keeps the original host and only takes the new port.
     */
    private boolean redirectEnabled;

    public CuiClient() {
        this.lastSentTime = 0L;
        this.lastReceivedTime = 0L;
        this.timeout = 30000L;
        this.connector = new CRSocket();
    }

    /**
     * Takes the first top-level Redirect element and fills result from it. Returns 24687 when the
     * XML cannot be parsed, ErrorCode is missing or not a number, or Addr is missing or lacks a
     * colon; otherwise it returns 0. A non-zero ErrorCode is copied into result, with the Result
     * text as host. With no Redirect element, the method still returns 0 and result keeps its
     * defaults.
     */
    private int parseRedirect(byte[] data, int offset, int length, ParseResult result) {
        int status = 24687;
        NodeList nodes = XmlDocument.parseNodes(data, offset, length);
        if (nodes != null) {
            status = 0;
            Node target = null;
            int count = nodes.getLength();
            for (int i = 0; i < count; ++i) {
                Node node = nodes.item(i);
                short nodeType = node.getNodeType();
                if (node.getNodeName().equals("Redirect") && nodeType == Node.ELEMENT_NODE) {
                    target = node;
                    break;
                }
            }
            if (target != null) {
                String codeString = XmlDocument.getValue(target, "ErrorCode");
                if (codeString != null) {
                    try {
                        int errorCode = Integer.parseInt(codeString);
                        if (errorCode != 0) {
                            result.errorCode = errorCode;
                            Node resultNode = XmlDocument.getChild(target, "Result");
                            if (resultNode != null) {
                                String resultText = XmlDocument.getText(resultNode);
                                if (resultText != null) {
                                    result.host = resultText;
                                }
                            }
                        } else {
                            String addr = XmlDocument.getValue(target, "Addr");
                            String addrStr = null;
                            // An Addr without a colon counts as missing, so a bare host name gives
                            // 24687.
                            if (addr != null && (addrStr = addr).indexOf(":") == -1) {
                                addrStr = null;
                            }
                            if (addrStr == null) {
                                status = 24687;
                            } else {
                                try {
                                    // Splits at the first colon. "h:8080" gives host "h" and port
                                    // 8080. "a:b:c" leaves "b:c" as the port, which fails parseInt
                                    // and sets errorCode 24688 while the status stays 0.
                                    int portIdx = addrStr.indexOf(":");
                                    String hostStr = addrStr.substring(0, portIdx);
                                    String portStr = addrStr.substring(portIdx + 1);
                                    result.host = hostStr;
                                    try {
                                        result.port = Integer.parseInt(portStr);
                                    } catch (Exception ex) {
                                        result.errorCode = 24688;
                                    }
                                    status = 0;
                                } catch (IndexOutOfBoundsException ex) {
                                    status = 24687;
                                }
                            }
                        }
                    } catch (NumberFormatException ex) {
                        status = 24687;
                    }
                } else {
                    status = 24687;
                }
            }
        }
        return status;
    }

    /**
     * Allocates exactly header plus padded body, fills the header, appends the payload and
     * encrypts the body in place, returning a buffer rewound over the whole packet. The header
     * size follows isExtended, so packets must be built after login has read the session flags.
     * With keepAliveOnly the payload is never touched and may be null.
     */
    private ByteBuffer buildPacket(int requestId, byte type, byte subtype, byte messageType, byte[] businessFlags, byte[] payload, boolean keepAliveOnly) {
        int headerLen = isExtended() ? PacketHeader.EXTENDED_LENGTH : PacketHeader.LENGTH;
        int paddedBodyLen = 0;
        ByteBuffer buffer;
        if (!keepAliveOnly) {
            // body plus one byte, padded to the 8-byte DES block size
            paddedBodyLen = payload.length + 1;
            // Examples: a 13-byte payload gives 14, rounded up to 16; 7 gives 8 and stays; an
            // empty payload gives 1, rounded up to 8. Padding bytes stay zero from allocate.
            if (paddedBodyLen % 8 != 0) {
                paddedBodyLen += 8 - (paddedBodyLen % 8);
            }
            buffer = ByteBuffer.allocate(headerLen + paddedBodyLen);
        } else {
            buffer = ByteBuffer.allocate(headerLen);
        }
        PacketHeader header = new PacketHeader(isExtended());
        header.fill(buffer, (this.encryptFlag == 1), type, subtype, requestId, paddedBodyLen, messageType, businessFlags);
        if (!keepAliveOnly) {
            buffer.put(payload);
            // The limit is still the capacity here, so encryption covers the padding too; clear
            // then exposes the full packet.
            encryptBody(buffer);
            buffer.clear();
        } else {
            // flip limits the buffer to what fill wrote and rewinds it for sending.
            buffer.flip();
        }
        return buffer;
    }

    private void removePending(PendingRequest request) {
        synchronized (pendingQueue) {
            pendingQueue.remove(request);
        }
    }

    /**
     * Builds a type 1, subtype 1 packet and queues the request only while connected; otherwise
     * nothing is queued or reported, and a waiting caller ends with result -1.
     */
    private void queueRequest(PendingRequest req, byte[] payload, byte requestType, byte[] businessFlags) {
        if (connector != null && connector.isConnected()) {
            req.pendingData = buildPacket(req.requestId, (byte) 1, (byte) 1, requestType, (businessFlags == null ? CuiClient.blankBytes : businessFlags), payload, false);
            synchronized (pendingQueue) {
                pendingQueue.offer(req);
            }
        }
    }

    /**
     * Encrypts in the backing array from the header end through the limit, leaving the position at
     * the header end; while cipher is null the body is left as is.
     */
    private void encryptBody(ByteBuffer buffer) {
        DES current = cipher;
        if (current != null) {
            int headerLen = isExtended() ? PacketHeader.EXTENDED_LENGTH : PacketHeader.LENGTH;
            buffer.position(headerLen);
            current.encrypt(buffer.array(), headerLen, buffer.remaining());
        }
    }

    /**
     * Only when encryptFlag is 1: hashes the 16 challenge-digest bytes followed by the first 16
     * bytes of serverKey, and keys DES with the first 8 bytes of that hash. Both arrays need at
     * least 16 bytes, or arraycopy throws.
     */
    private void initCipher(byte[] serverKey, byte[] mac) {
        if (encryptFlag == 1) {
            byte[] combined = new byte[32];
            System.arraycopy(mac, 0, combined, 0, 16);
            System.arraycopy(serverKey, 0, combined, 16, 16);
            byte[] hash = MD5Utils.md5(combined);
            System.arraycopy(hash, 0, sessionKeyBytes, 0, 8);
            cipher = DES.getInstance(sessionKeyBytes);
        }
    }

    /**
     * True only for a readable key while the queue has at most maxQueueSize entries.
     */
    private boolean isReadyToRead(SelectionKey key) {
        boolean readable = key.isReadable();
        if (readable) {
            readable = (pendingQueue.size() <= maxQueueSize);
        }
        return readable;
    }

    /**
     * Reads one whole packet, using the position as the progress marker and calling itself after
     * each phase. At 0 it limits to the header and fills it. At the header length it parses the
     * header and limits to header plus body. Once the position equals the limit it returns 0.
     * Returns 16400 when the packet exceeds the capacity so receive can retry with a bigger
     * buffer.
     */
    private int readPacket(ByteBuffer buffer) {
        int result;
        int startPos = buffer.position();
        int savedLimit = buffer.limit();
        // header is 80 bytes in extended mode, 28 otherwise
        int headerLen = isExtended() ? PacketHeader.EXTENDED_LENGTH : PacketHeader.LENGTH;
        if (startPos == 0) {
            buffer.limit(headerLen);
        } else if (startPos == headerLen) {
            buffer.flip();
            PacketHeader header = new PacketHeader(isExtended());
            // Parsed from a flipped view; position and limit are then restored so reading
            // continues after the header.
            result = PacketHeader.parse(buffer, header);
            buffer.position(startPos);
            buffer.limit(savedLimit);
            if (result != 0) {
                return result;
            }
            if (!header.isValid()) {
                return -1000;
            }
            // Type 2 packets are header only, so reading stops here.
            if (header.type == 2) {
                return 0;
            }
            int packetEnd = header.bodyLength + headerLen;
            // Example: an 80-byte header with a 1000-byte body needs 1080 bytes, more than a
            // 1024-byte buffer, so 16400 is returned with the header bytes kept.
            if (packetEnd > buffer.capacity()) {
                return 16400;
            }
            buffer.limit(packetEnd);
        } else if (startPos == savedLimit) {
            return 0;
        }
        // Zero-byte reads from the non-blocking socket just repeat the call, and every call
        // refreshes lastReceivedTime.
        while (buffer.remaining() > 0) {
            int bytesRead = connector.receive(buffer);
            lastReceivedTime = System.currentTimeMillis();
            if (bytesRead < 0) {
                return 28680;
            }
        }
        return readPacket(buffer);
    }

    /**
     * Returns the first queued match in queue order, or null; id 0 also matches queued
     * keep-alives.
     */
    private PendingRequest findPending(int requestId) {
        PendingRequest result = null;
        synchronized (pendingQueue) {
            for (Iterator it = pendingQueue.iterator(); it.hasNext(); ) {
                PendingRequest item = (PendingRequest) it.next();
                if (item.requestId == requestId) {
                    result = item;
                    break;
                }
            }
        }
        return result;
    }

    private boolean isReadyToWrite(SelectionKey key) {
        boolean writable = key.isWritable();
        if (writable) {
            writable = (pendingQueue.size() <= maxQueueSize);
        }
        return writable;
    }

    /**
     * Reads a 4-byte big-endian length. While enough of it remains, it then reads
     * keepAliveInterval and idleTimeout (2 bytes each), four 1-byte flags, sessionId (4 bytes) and
     * a 28-byte user id, 40 bytes in all. It succeeds only if the fields read use the length
     * exactly: 12 stops after sessionId and succeeds, 10 leaves 2 unread and fails, and 41 fails.
     * Fields are assigned even on failure, and position and limit are restored.
     */
    private boolean parseHeader(ByteBuffer buffer) {
        boolean success = true;
        int startPos = buffer.position();
        int savedLimit = buffer.limit();
        if (buffer.remaining() >= 4) {
            int payloadLen = buffer.getInt();
            if (buffer.remaining() >= payloadLen) {
                if (payloadLen >= 2) {
                    keepAliveInterval = buffer.getShort();
                    --payloadLen;
                    --payloadLen;
                    if (payloadLen >= 2) {
                        idleTimeout = buffer.getShort();
                        --payloadLen;
                        --payloadLen;
                        if (payloadLen >= 1) {
                            extendedFlag = buffer.get();
                            --payloadLen;
                            if (payloadLen >= 1) {
                                encryptFlag = buffer.get();
                                --payloadLen;
                                if (payloadLen >= 1) {
                                    clientType = buffer.get();
                                    --payloadLen;
                                    if (payloadLen >= 1) {
                                        flags = buffer.get();
                                        --payloadLen;
                                        if (payloadLen >= 4) {
                                            sessionId = buffer.getInt();
                                            payloadLen -= 4;
                                            if (payloadLen >= 28) {
                                                byte[] usernameBytes = new byte[28];
                                                buffer.get(usernameBytes);
                                                userId = FileUtils.readString(usernameBytes);
                                                payloadLen -= 28;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (payloadLen != 0) {
                    success = false;
                }
            } else {
                success = false;
            }
        } else {
            success = false;
        }
        buffer.position(startPos);
        buffer.limit(savedLimit);
        return success;
    }

    /**
     * Decrypts in place from the current position through the limit; receive positions past the
     * header first.
     */
    private void decryptBody(ByteBuffer buffer) {
        DES current = cipher;
        if (current != null) {
            current.decrypt(buffer.array(), buffer.position(), buffer.remaining());
        }
    }

    private void resetCipher() {
        if (cipher != null) {
            cipher.cancel();
        }
    }

    /**
     * The field is cleared before release, so later encrypt and decrypt calls skip the cipher.
     */
    private void closeCipher() {
        DES old = cipher;
        if (old != null) {
            cipher = null;
            old.release();
        }
    }

    /**
     * Sets a process-wide system property, makes the socket non-blocking and registers it with a
     * new selector. Returns true only when registration reports 0; a failed registration closes
     * the selector, and an IOException only prints its trace.
     */
    private boolean openSelector() {
        boolean success = false;
        try {
            try {
                System.setProperty("java.net.preferIPv6Addresses", "false");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            connector.setBlocking(false);
            selector = Selector.open();
            int regResult = connector.registerSelector(selector, 5);
            if (regResult == 0) {
                success = true;
            } else {
                selector.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return success;
    }

    /**
     * Writes at most one packet per call: the first entry with unsent data, chosen under the queue
     * lock and written outside it, repeating zero-byte writes. pendingData is then cleared so the
     * entry is not resent; keep-alives leave the queue, while other requests stay until their
     * reply. A negative write returns 28679 with pendingData still set.
     */
    private int flushPending() {
        int errorCode = 0;
        PendingRequest current = null;
        synchronized (pendingQueue) {
            for (Iterator it = pendingQueue.iterator(); it.hasNext(); ) {
                PendingRequest candidate = (PendingRequest) it.next();
                if (candidate.pendingData != null) {
                    current = candidate;
                    break;
                }
            }
        }
        if (current != null) {
            int remaining = current.pendingData.remaining();
            while (remaining > 0) {
                int written = connector.write(current.pendingData);
                if (written < 0) {
                    return 28679;
                }
                remaining -= written;
            }
            lastSentTime = System.currentTimeMillis();
            current.pendingData = null;
            if (current.requestId == 0) {
                removePending(current);
            }
        }
        return errorCode;
    }

    /**
     * Runs one state per loop pass until done or until the thread is interrupted, which throws
     * InterruptedException while still running. States: 0 connect, 1 post, 2 first reply, 3
     * redirect, 4 challenge, 5 verification reply, 6 session parameters. It throws unless state is
     * 0 on entry, and a failed run leaves state where it stopped.
     */
    int login(String host, int port, byte[] serverKey, ConnectParams params) throws InterruptedException {
        int result = 0;
        if (state != 0) {
            throw new RuntimeException(String.format("the status is %d", state));
        }
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        byte[] mac = null;
        boolean running = true;
        while (!Thread.currentThread().isInterrupted() && running) {
            switch (state) {
                case 0:
                    connector.open();
                    if (connector.connectHost(host, port) != 0) {
                        result = 24578;
                        running = false;
                    } else {
                        state = 1;
                    }
                    break;
                case 1:
                    String postBody = params.getBody();
                    // Content-Length counts the body's bytes in the platform charset, the same
                    // charset used to encode the whole request.
                    final String headerFormat = "POST [http://host:port]/CUIServer HTTP/1.0\r\nAccept: */*\r\nContent-Type: application/x-www-form-urlencoded\r\nConnection: Keep-Alive\r\nHost: "
                            + host + "\r\n" + "Content-Length: " + postBody.getBytes().length + "\r\n\r\n";
                    ByteBuffer httpRequest = ByteBuffer.wrap((headerFormat + postBody).getBytes());
                    if (connector.sendAll(httpRequest) != 0) {
                        result = 24578;
                        running = false;
                    } else {
                        state = 2;
                    }
                    break;
                case 2:
                    // A zero-byte read keeps state 2 so the loop polls again.
                    int received = connector.receive(buffer);
                    if (received != 0) {
                        if (received < 0) {
                            result = 24578;
                            running = false;
                        } else {
                            buffer.flip();
                            byte[] respBytes = buffer.array();
                            final byte[] httpPrefix = {(byte) 72, (byte) 84, (byte) 84, (byte) 80};
                            // Replies starting with this fixed four-byte prefix go to redirect
                            // parsing; anything else is treated as the binary challenge.
                            if (respBytes[0] == httpPrefix[0] && respBytes[1] == httpPrefix[1]
                                    && respBytes[2] == httpPrefix[2] && respBytes[3] == httpPrefix[3]) {
                                state = 3;
                            } else {
                                state = 4;
                            }
                        }
                    }
                    break;
                case 3:
                    byte[] rawData = buffer.array();
                    String responseStr = new String(rawData, buffer.position(), buffer.remaining());
                    final String lenTag = "Content-Length:";
                    final String xmlHeader = "<?xml";
                    int lenIdx = responseStr.indexOf(lenTag);
                    int xmlIdx = responseStr.indexOf(xmlHeader);
                    if (lenIdx != -1 && xmlIdx != -1) {
                        result = 25080;
                        try {
                            int lineEnd = responseStr.indexOf("\r\n", lenIdx);
                            // Takes the text from one character past the tag to the line end, so
                            // "Content-Length: 120\r\n" yields "120"; other spacing fails parseInt
                            // and the call returns 25080.
                            String lenVal = responseStr.substring(lenIdx + lenTag.length() + 1, lineEnd);
                            int contentLen = Integer.parseInt(lenVal);
                            ParseResult pr = new ParseResult(this);
                            if (parseRedirect(rawData, xmlIdx, contentLen, pr) != 0) {
                                result = 25080;
                                running = false;
                            } else if (pr.errorCode != 0) {
                                result = 25080;
                                running = false;
                            } else {
                                // The socket is closed and state reset to 0 first, because login
                                // refuses any other starting state; the nested result becomes this
                                // call's result.
                                port = pr.port;
                                connector.close();
                                state = 0;
                                String connectHost = redirectEnabled ? host : pr.host;
                                result = login(connectHost, port, serverKey, params);
                                running = false;
                            }
                        } catch (NumberFormatException ex) {
                            running = false;
                        }
                    } else {
                        result = 25080;
                        running = false;
                    }
                    break;
                case 4:
                    byte[] reply = buffer.array();
                    // The first 4 bytes, big-endian, are the status; a non-zero status is returned
                    // plus 24876, so 3 gives 24879.
                    int status = buffer.getInt(0);
                    if (status != 0) {
                        result = status + 24876;
                        running = false;
                    } else {
                        // The challenge digest is MD5 over the 32 reply bytes after the status,
                        // followed by the first 16 bytes of serverKey; it is sent back and kept
                        // for initCipher.
                        byte[] mixed = new byte[48];
                        System.arraycopy(reply, 4, mixed, 0, 32);
                        System.arraycopy(serverKey, 0, mixed, 32, 16);
                        mac = MD5Utils.md5(mixed);
                        ByteBuffer verifyBuf = ByteBuffer.allocate(16);
                        verifyBuf.put(mac);
                        verifyBuf.flip();
                        if (connector.sendAll(verifyBuf) != 0) {
                            result = 24578;
                            running = false;
                        } else {
                            state = 5;
                        }
                    }
                    break;
                case 5:
                    // A single non-empty receive is taken as the whole verification reply.
                    buffer.clear();
                    int verifyRead = connector.receive(buffer);
                    if (verifyRead != 0) {
                        if (verifyRead < 0) {
                            result = 24578;
                            running = false;
                        } else {
                            buffer.flip();
                            state = 6;
                        }
                    }
                    break;
                case 6:
                    // Consuming the status here makes parseHeader start at the length field.
                    int verifyStatus = buffer.getInt();
                    if (verifyStatus != 0) {
                        result = verifyStatus + 24876;
                        running = false;
                    } else if (parseHeader(buffer)) {
                        // parseHeader must run first: it sets encryptFlag and extendedFlag, which
                        // initCipher and buildPacket read.
                        initCipher(serverKey, mac);
                        // Keep-alive: type 2, subtype 1, message type 5 with extended headers and
                        // 151 otherwise, no body.
                        keepAlivePacket = buildPacket(0, (byte) 2,
                                (byte) 1,
                                (byte) (isExtended() ? 5 : 151),
                                CuiClient.blankBytes, null, true);
                        if (!openSelector()) {
                            result = 24578;
                        }
                        running = false;
                    } else {
                        result = 24680;
                        running = false;
                    }
                    break;
                default:
                    throw new RuntimeException(String.format("the status is %d", state));
            }
        }
        if (running) {
            throw new InterruptedException();
        }
        return result;
    }

    /**
     * Queues a fire-and-forget request with result -1 and no callback; returns 16385 when not
     * connected, else 0. The entry stays queued after sending until a reply with its id arrives or
     * close fails it.
     */
    public int sendRequest(byte[] payload, int reqId, byte msgType, byte[] flags) {
        int result = 16385;
        if (connector != null && connector.isConnected()) {
            PendingRequest req = new PendingRequest(this);
            req.requestId = reqId;
            req.result = -1;
            queueRequest(req, payload, msgType, flags);
            result = 0;
        }
        return result;
    }

    /**
     * Queues the request, then waits on its monitor for up to timeout ms, so another thread must
     * be polling receive. req.result decides: -1 (unanswered) gives 8713, -2 (reply) gives 0, -3
     * (cancelled or interrupted) gives 24583 and -4 (closed) gives -1699. The entry is removed
     * here except after -4, which close already removed.
     */
    public int sendAndWait(byte[] payload, int reqId, byte msgType, byte[] flags, Packet resultPacket) {
        int errorCode = 24583;
        PendingRequest req = new PendingRequest(this);
        req.requestId = reqId;
        req.result = -1;
        queueRequest(req, payload, msgType, flags);
        synchronized (req) {
            try {
                req.wait(timeout);
            } catch (InterruptedException iex) {
                iex.printStackTrace();
                // An interrupt counts as cancellation, and the interrupt flag is restored for the
                // caller.
                req.result = -3;
                Thread.currentThread().interrupt();
            }
        }
        int status = 0;
        switch (req.result) {
            case -1:
                status = 8713;
                removePending(req);
                break;
            case -2:
                // The reply spans the whole packet, header included, since receive rewinds it to
                // 0.
                resultPacket.data = req.response.array();
                resultPacket.offset = req.response.position();
                resultPacket.length = req.response.remaining();
                removePending(req);
                break;
            case -3:
                removePending(req);
                status = 24583;
                break;
            case -4:
                status = -1699;
                break;
        }
        return req.result != -3 ? status : errorCode;
    }

    /**
     * Drops the socket and selector, so later sends return 16385 or queue nothing. Requests still
     * at -1 are set to -4, woken and removed, with each request's lock taken inside the queue
     * lock. Async requests keep result 0 and stay queued.
     */
    public void close() {
        if (connector != null) {
            connector.close();
            connector = null;
        }
        if (selector != null) {
            try {
                selector.close();
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
            selector = null;
        }
        synchronized (pendingQueue) {
            for (Iterator it = pendingQueue.iterator(); it.hasNext(); ) {
                PendingRequest item = (PendingRequest) it.next();
                if (item.result == -1) {
                    item.result = -4;
                    synchronized (item) {
                        item.notify();
                    }
                    it.remove();
                }
            }
        }
        lastSentTime = 0L;
        lastReceivedTime = 0L;
        closeCipher();
    }

    /**
     * Marks the first request with that id as -3 and wakes its waiter, which removes it; cancel is
     * also called on the shared cipher. Unknown ids do nothing.
     */
    public void cancelRequest(int reqId) {
        PendingRequest req = findPending(reqId);
        if (req != null) {
            req.result = -3;
            resetCipher();
            synchronized (req) {
                req.notify();
            }
        }
    }

    public void setTimeout(long timeoutMs) {
        timeout = timeoutMs;
    }

    public void setListener(ResponseHandler handler) {
        listener = handler;
    }

    public void setRedirectEnabled(boolean value) {
        redirectEnabled = value;
    }

    /**
     * The reply reaches callback.onEvent on the thread running receive; result stays at its
     * default 0, so close leaves this request queued.
     */
    public void sendAsync(byte[] payload, int reqId, byte msgType, byte[] flags, Listener callback) {
        PendingRequest req = new PendingRequest(this);
        req.requestId = reqId;
        req.callback = callback;
        queueRequest(req, payload, msgType, flags);
    }

    /**
     * Decimal text of the signed byte from parseHeader, so -1 gives "-1"; "0" before login.
     */
    public String getClientType() {
        return String.valueOf(clientType);
    }

    public boolean isExtended() {
        return extendedFlag == 1;
    }

    /**
     * Non-blocking poll, to be called repeatedly after a successful login. With no ready key it
     * returns 0 and does not write, queue keep-alives or check idleness, since those steps run
     * inside the key loop. For each key it reads and dispatches one packet, writes one queued
     * packet, queues a due keep-alive and checks the idle limit.
     */
    int receive() {
        int status = 0;
        if (lastReceivedTime == 0L) {
            lastReceivedTime = System.currentTimeMillis();
        }
        try {
            int ready = selector.selectNow();
            if (ready > 0) {
                Set keys = selector.selectedKeys();
                for (Iterator it = keys.iterator(); it.hasNext(); ) {
                    SelectionKey key = (SelectionKey) it.next();
                    it.remove();
                    if (isReadyToRead(key)) {
                        ByteBuffer readBuf = null;
                        int bufferSize = 512;
                        // Buffers start at 1024 bytes and double on each 16400, carrying over
                        // bytes already read. An 80-byte header with a 1500-byte body fails at
                        // 1024 and fits at 2048, where readPacket parses the copied header again.
                        do {
                            ByteBuffer remaining = null;
                            if (readBuf != null) {
                                readBuf.flip();
                                remaining = ByteBuffer.allocate(readBuf.remaining());
                                remaining.put(readBuf);
                                remaining.clear();
                            }
                            bufferSize *= 2;
                            readBuf = ByteBuffer.allocate(bufferSize);
                            if (remaining != null) {
                                readBuf.put(remaining);
                            }
                            status = readPacket(readBuf);
                        } while (status == 16400);
                        if (status != 0) {
                            return status;
                        }
                        // readPacket leaves the position at the packet end, so flip exposes
                        // exactly one packet.
                        readBuf.flip();
                        PacketHeader header = new PacketHeader(isExtended());
                        status = PacketHeader.parse(readBuf, header);
                        if (status != 0) {
                            return status;
                        }
                        // Positioned past the header so decryption touches only the body.
                        readBuf.position(isExtended() ? PacketHeader.EXTENDED_LENGTH : PacketHeader.LENGTH);
                        if (header.type == 1) {
                            if (header.subtype == 2) {
                                if (header.isEncrypted()) {
                                    decryptBody(readBuf);
                                }
                                // Rewinding makes the stored reply cover the full packet; a reply
                                // with no matching id is dropped.
                                readBuf.position(0);
                                PendingRequest pending = findPending(header.requestId);
                                if (pending != null) {
                                    // A handled reply ends the request, also one nobody waits for.
                                    removePending(pending);
                                    pending.response = readBuf;
                                    pending.result = -2;
                                    synchronized (pending) {
                                        pending.notify();
                                    }
                                    // The callback runs on this thread after waiters are woken.
                                    if (pending.callback != null) {
                                        Packet pkt = new Packet();
                                        pkt.data = pending.response.array();
                                        pkt.offset = pending.response.position();
                                        pkt.length = pending.response.remaining();
                                        pending.callback.onEvent(pending.requestId, pkt);
                                    }
                                }
                            } else if (header.subtype == 3) {
                                ResponseHandler notifHandler = listener;
                                // With no ready listener, the notification is discarded
                                // undecrypted.
                                if (notifHandler != null && notifHandler.isReady()) {
                                    if (header.isEncrypted()) {
                                        decryptBody(readBuf);
                                    }
                                    readBuf.position(0);
                                    notifHandler.onResponse(readBuf.array(), readBuf.position(), readBuf.remaining(), header.requestId);
                                }
                            }
                        } else if (header.type != 2) {
                            throw new RuntimeException(String.format("接收到了包类型为%d的包！", header.type));
                        }
                    }
                    if (isReadyToWrite(key)) {
                        status = flushPending();
                    }
                    // keepAliveInterval 30 queues a keep-alive once more than 30000 ms pass since
                    // the last completed write; flushPending sends it on a later pass.
                    if (System.currentTimeMillis() - lastSentTime > keepAliveInterval * 1000) {
                        PendingRequest heartbeat = new PendingRequest(this);
                        keepAlivePacket.clear();
                        heartbeat.pendingData = keepAlivePacket;
                        heartbeat.requestId = 0;
                        synchronized (pendingQueue) {
                            pendingQueue.offer(heartbeat);
                        }
                    }
                    // Exceeding idleTimeout seconds returns 28680, replacing this pass's write
                    // status.
                    if (System.currentTimeMillis() - lastReceivedTime > idleTimeout * 1000) {
                        System.out.println("接收保活包超时！");
                        status = 28680;
                    }
                }
            }
        } catch (IOException ioex) {
            status = 28885;
        } catch (ClosedSelectorException csex) {
            status = 28886;
        } catch (CancelledKeyException ckex) {
            status = 28886;
        }
        return status;
    }
}
