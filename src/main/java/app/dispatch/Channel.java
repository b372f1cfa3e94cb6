/*
 * Receives framed packets from a dispatch server over a CRSocket and reassembles them into whole
 * frames. connect posts the login fields as an HTTP form and reads a one-byte reply; on success it
 * installs the socket as the transport. run alternates connect with the inherited run and asks the
 * listener whether to retry after a failure. Each packet is an 8-byte header, read by flushHeader
 * into recvBuffer, followed by its payload. readData either streams payloads into DataHandler
 * buffers through writeFrame or, with no handler set, queues whole packets in pending until an end
 * packet joins them for the Receiver.
 */
package app.dispatch;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;
import util.CRSocket;

public class Channel extends BaseChannel {
    /**
     * Template for outgoing control packets: the static block's putHeader writes bytes 3 and 1,
     * and nextBuffer copies all 8 bytes into a fresh buffer on each call.
     */
    protected static ByteBuffer sendBuffer = ByteBuffer.allocate(8);
    /**
     * Whole received packets, header included, waiting for their frame's end packet when no
     * DataHandler is set; joinPackets empties it.
     */
    protected Queue pending = new ConcurrentLinkedQueue();
    /**
     * Holds one 8-byte packet header and is allocated only when connect succeeds, so readData
     * needs a successful connect first. It is never given a byte order, so its length field is
     * read big-endian, the same default order splitPackets writes it in.
     */
    private ByteBuffer recvBuffer;
    /**
     * Frame buffer filled across packets; it is set to null on the end packet so the next frame
     * starts a new one.
     */
    private ChannelBuffer current;
    /**
     * Index of the last completed frame; it starts at 0, so a first frame with index 1 logs no
     * gap.
     */
    private int lastIndex;
    private String tag = "DC";
    private static final ByteBuffer EMPTY;
    private DataHandler dataCallback;
    /**
     * Stays -1 until the first start packet sizes it, and nothing sets it back to -1, so that
     * sizing happens at most once per channel.
     */
    private int bufferSize = -1;

    public Channel(String tag) {
        if (tag == null) {
            tag = "DC7";
        } else if (tag.length() > 10) {
            tag = tag.substring(0, 4);
        }

        this.logger = Logger.getLogger(tag);
        this.tag = tag;
        this.sleepInterval = 10L;
    }

    /**
     * Appends one packet's payload of remain bytes to the current frame buffer and passes the
     * frame to callback.release once an end packet arrives. It expects recvBuffer to hold this
     * packet's flipped header. Returns 2 when the payload was read, 8194 when no buffer could be
     * obtained, or flushBuffer's failure status.
     */
    private int writeFrame(int remain, DataHandler callback) throws InterruptedException {
        ChannelBuffer buffer = this.current;
        if (null == buffer) {
            // Until the frame size is known a plain ChannelBuffer is built; after that the
            // callback supplies one of bufferSize bytes.
            if (this.bufferSize == -1) {
                buffer = new ChannelBuffer(this);
            } else {
                buffer = callback.allocate(this, null, this.bufferSize);
            }

            this.current = buffer;
            if (null == buffer) {
                return 8194;
            }
        }

        int pos = buffer.buffer.position();
        int cap = buffer.buffer.capacity();
        // When the payload won't fit and the buffer already reaches bufferSize, the target becomes
        // remain*5+cap, e.g. cap 51200 and remain 1392 give 58160. The filled buffer is flipped
        // before it is handed to allocate.
        if (cap - pos < remain) {
            if (cap >= this.bufferSize) {
                this.bufferSize = remain * 5 + cap;
            }

            ((Buffer) buffer.buffer).flip();
            this.current = callback.allocate(this, buffer, this.bufferSize);
            buffer = this.current;
        }

        ((Buffer) buffer.buffer).limit(buffer.buffer.position() + remain);
        int status = this.flushBuffer(buffer.buffer);
        if (status == 0) {
            if (this.bufferSize == -1 && FrameCodec.isStart(this.recvBuffer)) {
                // size the frame buffer from the first packet of the frame
                buffer.buffer.order(ByteOrder.LITTLE_ENDIAN);
                // A frame's first payload begins with buildPacket's control header, so offset 4
                // holds the frame type and offset 2 the packet index.
                byte frameType = buffer.buffer.get(4);
                if (frameType == 1) {
                    // Offset 20 lies just past buildPacket's 8-byte control header and 12-byte
                    // time header, so these are the first two shorts of the frame data. A 640 by
                    // 480 type-1 frame sizes to 245760 bytes; a missing or non-positive size falls
                    // back to 51200.
                    int width = buffer.buffer.limit() >= 24 ? buffer.buffer.getShort(20) : 0;
                    int height = buffer.buffer.limit() >= 24 ? buffer.buffer.getShort(22) : 0;
                    if (width > 0 && height > 0) {
                        this.bufferSize = (int) (width * height * 0.8);
                    } else {
                        this.bufferSize = 51200;
                    }
                } else if (frameType == 3) {
                    this.bufferSize = 51200;
                } else if (frameType == 2) {
                    this.bufferSize = 51200;
                }

                ((Buffer) buffer.buffer).flip();
                this.current = callback.allocate(this, buffer, this.bufferSize);
                buffer = this.current;
            }

            if (FrameCodec.isEnd(this.recvBuffer)) {
                this.current = null;
                ((Buffer) buffer.buffer).flip();
                buffer.buffer.order(ByteOrder.LITTLE_ENDIAN);
                // Maps the signed short into 0 to 65535, e.g. -1 becomes 65535.
                int index = buffer.buffer.getShort(2);
                if (index < 0) {
                    index += 65536;
                }

                // A step other than +1 from the previous frame is only logged; the frame is still
                // delivered.
                if (index - this.lastIndex != 1) {
                    this.logger.info(String.format("frame maybe lost ! prevIdx:%d, thisIdx:%d", this.lastIndex, index));
                }

                this.lastIndex = index;
                // Ownership of the finished frame passes to the callback, because current is
                // already null.
                callback.release(this, buffer);
            }

            return 2;
        } else {
            return status;
        }
    }

    protected static void putHeader(ByteBuffer buffer) {
        buffer.put((byte) 3);
        buffer.put((byte) 1);
        ((Buffer) buffer).flip();
    }

    /**
     * Reads until the buffer's remaining space is full and then returns 0. The transport field is
     * re-read on every pass, so a transport cleared elsewhere ends the loop. A negative receive or
     * an interrupted thread returns 8194, and a receive of 0 simply loops again.
     */
    private int flushBuffer(ByteBuffer buffer) {
        int status = 8194;

        while (buffer.hasRemaining()) {
            CRSocket transport = this.transport;
            if (null == transport) {
                return status;
            }

            int len = transport.receive(buffer);
            if (len < 0 || Thread.currentThread().isInterrupted()) {
                return status;
            }
        }

        return 0;
    }

    /**
     * Same loop as flushBuffer, but it first resets the buffer to exactly 8 bytes so that one
     * whole header is read from offset 0.
     */
    private int flushHeader(ByteBuffer buffer) {
        int status = 8194;
        ((Buffer) buffer).clear();
        ((Buffer) buffer).limit(8);

        while (buffer.hasRemaining()) {
            CRSocket transport = this.transport;
            if (null == transport) {
                return status;
            }

            int n = transport.receive(buffer);
            if (n < 0 || Thread.currentThread().isInterrupted()) {
                return status;
            }
        }

        return 0;
    }

    public int setLoginInfo(ConnectArgs args) {
        return super.setLoginInfo(args);
    }

    public void setDataCallback(DataHandler callback) {
        this.dataCallback = callback;
    }

    public void close() {
        super.close();
        // Once the handler is cleared, any later readData call takes the pending-queue path.
        this.dataCallback = null;
    }

    /**
     * Clearing undoes the limit of 2 left by putHeader's flip, so each copy carries bytes 3, 1 and
     * six zeros, with position 0 and limit 8. readData answers a received command 1 with 0 and
     * reads no payload for it.
     */
    protected ByteBuffer nextBuffer() {
        ((Buffer) sendBuffer).clear();
        ByteBuffer dst = ByteBuffer.allocate(sendBuffer.capacity());
        dst.put(sendBuffer);
        ((Buffer) dst).clear();
        return dst;
    }

    protected boolean isStale() {
        // The channel counts as stale after more than 3000 ms since the inherited lastActiveTime.
        return System.currentTimeMillis() - this.lastActiveTime > 3000L;
    }

    /**
     * Reads one packet and routes it. Returns 8194 when the first byte isn't 3 or the length field
     * is negative (a field of 32768 or more reads as negative), 0 for command 1, 2 after a packet
     * is fully handled, or a read failure status.
     */
    protected int readData() {
        int status = this.flushHeader(this.recvBuffer);
        if (status == 0) {
            if (FrameCodec.isValidPacket(this.recvBuffer)) {
                int command = FrameCodec.getCommand(this.recvBuffer);
                if (command == 1) {
                    return 0;
                } else {
                    int remain = FrameCodec.getLength(this.recvBuffer);
                    // splitPackets produces a zero-length packet, flagged as both start and end,
                    // from an empty frame, so any other zero-length packet is logged. The listener
                    // gets the shared empty buffer and the callback gets null.
                    if (remain == 0) {
                        if (!FrameCodec.isStart(this.recvBuffer) || !FrameCodec.isEnd(this.recvBuffer)) {
                            this.logger.warning("rev end package,but it seems like illegal!");
                        }

                        Receiver listener = this.listener;
                        if (listener != null) {
                            listener.onData(this, EMPTY);
                        }

                        DataHandler callback = this.dataCallback;
                        if (callback != null) {
                            callback.release(this, null);
                        }

                        return 2;
                    } else {
                        ((Buffer) this.recvBuffer).flip();
                        DataHandler callback = this.dataCallback;
                        if (null != callback) {
                            try {
                                return this.writeFrame(remain, callback);
                            } catch (InterruptedException ex) {
                                Thread.currentThread().interrupt();
                                return 8194;
                            }
                        } else {
                            // The header is put first, and flushBuffer then fills the remaining
                            // remain bytes with the payload.
                            ByteBuffer buffer = ByteBuffer.allocate(remain + 8);
                            buffer.put(this.recvBuffer);
                            status = this.flushBuffer(buffer);
                            if (status == 0) {
                                this.pending.offer((ByteBuffer) ((Buffer) buffer).flip());
                                // isEnd reads absolute index 5, so the position moved by the put
                                // above doesn't matter; joinPackets drains the whole queued frame
                                // into one buffer.
                                if (FrameCodec.isEnd(this.recvBuffer)) {
                                    Receiver listener = this.listener;
                                    if (listener != null) {
                                        listener.onData(this, FrameCodec.joinPackets(this.pending));
                                    }
                                }

                                return 2;
                            } else {
                                return status;
                            }
                        }
                    }
                }
            } else {
                return 8194;
            }
        } else {
            return status;
        }
    }

    /**
     * Opens a new socket, posts the login form and maps the one-byte reply to a status. The result
     * is 4096 if connecting fails or is interrupted, and 4097 if the reply isn't exactly one byte
     * or reply 0 is followed by a failed reopen. Reply 0 with a successful reopen gives 0, replies
     * 1 to 3 give 4117, 4118 and 4097, and any other reply returns the byte itself. Every non-zero
     * result closes the socket.
     */
    public int connect() {
        int status = 4097;
        CRSocket softTransport = new CRSocket();
        softTransport.open();
        int retCode;
        try {
            retCode = softTransport.connectHost(this.loginInfo.address, this.loginInfo.port);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            ex.printStackTrace();
            retCode = 4096;
        }

        if (0 != retCode) {
            this.logger.warning("connect unseccessful, code = " + retCode);
            softTransport.close();
            return 4096;
        } else {
            // Only fields that are present are added, joined by &; e.g. token t and channelData d
            // give Token=t&ChData=d.
            StringBuffer buffer = new StringBuffer();
            if (null != this.loginInfo.token) {
                buffer.append("Token=").append(this.loginInfo.token);
            }

            if (null != this.loginInfo.channelId) {
                if (buffer.length() != 0) {
                    buffer.append("&");
                }

                buffer.append("ChID=").append(this.loginInfo.channelId);
            }

            if (null != this.loginInfo.channelData) {
                if (buffer.length() != 0) {
                    buffer.append("&");
                }

                buffer.append("ChData=").append(this.loginInfo.channelData);
            }

            String mimePropoties = buffer.toString();
            // Content-Length counts the characters of the form body.
            String content = new StringBuffer("POST /DispatchServer.cgi HTTP/1.0\r\n").append("Content-Type: application/x-www-form-urlencoded\r\n").append("Content-Length: " + mimePropoties.length() + "\r\n").append("Connection: Keep-Alive\r\n").append("\r\n").append(mimePropoties).toString();
            ByteBuffer reqBuffer = ByteBuffer.allocate(content.length());
            reqBuffer.put(content.getBytes());
            ((Buffer) reqBuffer).flip();
            softTransport.write(reqBuffer);
            ByteBuffer rspBuffer = ByteBuffer.allocate(1);
            int len = softTransport.receive(rspBuffer);
            if (len != 1) {
                this.logger.warning("rcvd len " + len + "\n");
                softTransport.close();
            } else {
                byte errCode = rspBuffer.get(0);
                switch (errCode) {
                    case 0:
                        this.logger.info("create Data channel successful..");
                        // The header buffer and socket buffer sizes are set before the socket
                        // becomes the transport, so readData finds them ready.
                        softTransport.setBlocking(false);
                        this.recvBuffer = ByteBuffer.allocate(8);
                        softTransport.setReceiveBufferSize(131072);
                        softTransport.setSendBufferSize(131072);
                        this.transport = softTransport;
                        if (this.reopen()) {
                            status = 0;
                        }

                        // The transport is unset before the socket is closed, so flushBuffer loops
                        // see no transport and stop.
                        if (0 != status) {
                            this.transport = null;
                            softTransport.close();
                        }
                        break;
                    case 1:
                        status = 4117;
                        break;
                    case 2:
                        status = 4118;
                        break;
                    case 3:
                        status = 4097;
                        break;
                    default:
                        status = errCode;
                }
                if (errCode != 0) {
                    softTransport.close();
                }
            }

            return status;
        }
    }

    /**
     * Must run on the channel's own thread, otherwise it throws. After a successful connect the
     * inherited run executes and the loop reconnects without consulting the listener. After a
     * failure the loop stops unless onStatus returned 1, in which case it sleeps for timeout ms
     * and retries.
     */
    public void run() {
        if (this.thread != Thread.currentThread()) {
            throw new RuntimeException();
        } else {
            while (this.thread != null) {
                int status = this.connect();
                // A thread field cleared during the connect attempt ends the loop before the
                // listener hears the status.
                if (this.thread == null) {
                    break;
                }

                Receiver listener = this.listener;
                boolean needContinue = listener != null && 1 == listener.onStatus(this, status);
                if (status == 0) {
                    super.run();
                    continue;
                }

                if (!needContinue) {
                    break;
                }

                try {
                    Thread.sleep(this.timeout);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    ex.printStackTrace();
                }
            }

        }
    }

    static {
        // sendBuffer's initializer runs before this block, so putHeader writes into a buffer that
        // already exists.
        putHeader(sendBuffer);
        EMPTY = ByteBuffer.allocate(0);
    }
}
