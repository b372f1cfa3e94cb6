/*
 * Opens a device data channel: a blocking handshake, then a non-blocking polling loop that
 * exchanges framed packets. sendHead connects to the device's host and port and posts the device
 * path as a token, then reads a one-byte reply. On success, connect switches the socket to
 * non-blocking mode, opens the selector and prepares the keep-alive frame, so connect must run
 * before processEvents. Each processEvents pass reads at most one packet per ready key and passes
 * queued payloads to the listener when a packet carries the ack flag. It also sends at most one
 * queued buffer per key, queuing a keep-alive after 3 seconds without a send. close interrupts the
 * polling thread and resets queues and timestamps.
 */
package datachannel;

import app.device.Callback;
import app.device.Device;

import protocol.ChannelLogger;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Date;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import util.CRSocket;
import util.FileUtils;

public class DataChannel implements Serializable {
	private long lastSendTime = 0;
	private CRSocket channel = null;

	private Selector selector = null;

	/**
	 * Received packets wait here, each still starting with its 8-byte header, until an ack-flagged
	 * packet triggers flushQueue; canReadKey stops reading once more than receiveLimit are queued.
	 */
	private Queue receiveQueue = new ConcurrentLinkedQueue();
	private Queue sendQueue = new ConcurrentLinkedQueue();
	private final int receiveLimit = 1000;
	private final int sendLimit = 1000;
	/**
	 * Filled by writeHeader during connect; clear() before each re-queue resets position to 0 and
	 * limit to 8, so all 8 bytes go out again, bytes 4 to 7 staying zero.
	 */
	private final ByteBuffer keepAliveBuffer = ByteBuffer.allocate(8);

	/**
	 * Zero means nothing received yet, which also turns off the timeout check in processEvents.
	 */
	private long lastReceiveTime = 0;

	public boolean connecting;
	/**
	 * Cleared when the listener's onData returns 1; processEvents then skips its 15-second check,
	 * while readPacket still applies its own.
	 */
	private boolean timeoutEnabled = true;
	private Device serverInfo;
	private String host;
	private int port;
	private String token;

	private Thread pollThread;
	public ChannelLogger log;

	private Callback listener;

	public DataChannel(Device device) {
		serverInfo = device;
		host = device.getHost();
		port = device.getPort();
		token = device.getPath();
		log = ChannelLogger.getLogger("DC");
		channel = new CRSocket();
	}

	/**
	 * Sizes the buffer at 1392 bytes per packet, the largest payload isValid accepts, strips each
	 * header and concatenates payloads in arrival order, e.g. packets of 8+100 and 8+50 bytes give
	 * a 150-byte buffer; a packet with fewer than 8 bytes drops the whole queue and returns 0
	 * without calling the listener.
	 */
	private int flushQueue(Queue queue) {
		ByteBuffer content = ByteBuffer.allocate(queue.size() * 1392);

		Iterator iter = queue.iterator();
		while (iter.hasNext()) {
			ByteBuffer p = (ByteBuffer) iter.next();

			int avl = p.remaining();
			if (avl < 8) {
				queue.clear();
				return 0;
			}
			// skip the 8-byte packet header
			p.position(8 + p.position());
			content.put(p);
			
			iter.remove();
		}
		content.flip();
		return listener.onData(serverInfo, content);
	}

	/**
	 * Version 3 is what isValid requires; type 1 with length 0 is a frame that readPacket reads no
	 * payload for.
	 */
	private void writeHeader(ByteBuffer keepAlive) {
		keepAlive.clear();
		keepAlive.put((byte) 3);
		keepAlive.put((byte) 1);
		keepAlive.putShort((short) 0);
	}

	private void enqueueReceived(ByteBuffer buffer, PackHeader head) {
		receiveQueue.offer(buffer);

		if ((head.hasAckFlag()) && (flushQueue(receiveQueue) == 1)) {
			this.timeoutEnabled = false;
		}
	}

	/**
	 * Back-pressure: a readable key is treated as unreadable while the receive queue is over its
	 * limit.
	 */
	private boolean canReadKey(SelectionKey k) {
		boolean readKey = k.isReadable();

		if (readKey) {
			if (this.receiveQueue.size() > receiveLimit) {
				readKey = false;
			}

		}

		return readKey;
	}

	/**
	 * Recursive state machine keyed on position: at 0 the limit becomes 8 to read the header; at 8
	 * the header is parsed and the limit extended to 8+dataLen; once position equals limit it
	 * returns 0. For dataLen 100 the steps are limit 8, then limit 108, then done. Other results
	 * are the receive or parse code, -1000 for an invalid header, or 28680 after 15 s of silence.
	 */
	private int readPacket(ByteBuffer buffer) {
		int position = buffer.position();
		int limit = buffer.limit();
		int code;
		switch (position) {
		case 0:
			buffer.limit(8);
			break;

		case 8:
			buffer.flip();
			PackHeader head = new PackHeader();
			code = PackHeader.parse(buffer, head);

			// Parsing flipped the buffer; restoring position 8 and the old limit lets the payload
			// read append after the header.
			buffer.position(position);
			buffer.limit(limit);
			if (code != 0)
				return code;
			if (!head.isValid()) {
				return -1000;
			}

			if ((head.type != 1) && (head.dataLen > 0)) {
				buffer.limit(8 + head.dataLen);
			} else {
				return 0;
			}
			break;

		default:
			if (position == limit) {
				return 0;
			}

			break;
		}

		// A zero-byte receive keeps this loop spinning; only data, an error or the 15-second check
		// ends it.
		while (buffer.remaining() > 0) {
			code = channel.receive(buffer);
			log.info("receive len:" + code);
			if (code < 0) {
				return code;
			}

			if (code > 0) {
				lastReceiveTime = new Date().getTime();
			}

			long timeOut = System.currentTimeMillis() - lastReceiveTime;
			if (timeOut > 15000) {
				log.error("receive time out : " + timeOut + " ms, i will close this connection !");
				return 28680;
			}

		}

		return readPacket(buffer);
	}

	/**
	 * Called only with a non-empty queue. Above 20 bytes, an int at absolute offset 20 of the
	 * backing array is logged against the send time. Returns bytes written, 28679 on failure, or 0
	 * for an empty buffer.
	 */
	private int sendQueued() {
		ByteBuffer buf = (ByteBuffer) this.sendQueue.poll();

		boolean flag = buf.remaining() > 20;
		int start = flag ? FileUtils.readInt(buf.array(), 20, true) : 0;

		if (buf.remaining() > 0) {
			int code = this.channel.write(buf);

			this.lastSendTime = System.currentTimeMillis();
			if (flag) {
				log.info("trans spend " + ((int) this.lastSendTime - start));
			}

			if (code < 0) {
				return 28679;
			}

			return code;
		}

		return 0;
	}

	/**
	 * lastSendTime is 0 after construction or close, so a keep-alive is due at once.
	 */
	private boolean isKeepAliveDue() {
		long curSysTime = new Date().getTime();
		return (curSysTime - this.lastSendTime > 3000);
	}

	/**
	 * Returns true only when registration yields 0; an IOException is logged and gives false.
	 */
	private boolean openSelector() {
		boolean flag = false;
		try {
			try {
				System.setProperty("java.net.preferIPv6Addresses", "false");
			} catch (Exception localException) {
			}

			this.selector = Selector.open();
			int code = this.channel.registerSelector(this.selector, 5);

			if (code == 0) {
				flag = true;
			} else {
				this.log.error("selector regist error! code = " + code);
			}
		} catch (IOException e) {
			this.log.error("selector regist cause a IOException !");
		}
		return flag;
	}

	public int processEvents() {
		int code = 0;

		// Recorded so close can interrupt this thread, including one waiting below.
		this.pollThread = Thread.currentThread();
		try {
			int count = selector.selectNow();
			if (count > 0) {
				for (Iterator iter = selector.selectedKeys().iterator(); iter.hasNext();) {
					SelectionKey selectedKey = (SelectionKey) iter.next();
					iter.remove();

					// The timeout applies only after a first receive and while timeoutEnabled is
					// set.
					if ((this.lastReceiveTime != 0) && (this.timeoutEnabled)) {
						long timeOut = System.currentTimeMillis() - lastReceiveTime;
						if (timeOut > 15000) {
							this.log.error("receive time out : " + timeOut + " ms, i will close this connection !");
							return 28680;
						}
					}
					ByteBuffer buffer;
					byte type;
					if (canReadKey(selectedKey)) {
						// 1400 bytes fit the 8-byte header plus the 1392-byte payload maximum.
						buffer = ByteBuffer.allocate(1400);
						code = readPacket(buffer);
						buffer.flip();
						if (code == 0) {
							PackHeader head = new PackHeader();
							code = PackHeader.parse(buffer, head);

							if (code != 0) {
								this.log.error("parse_head error, code = " + code);
								code = 28680;
							} else {
								switch (head.type) {
								case 0:
									// A type-0 packet with no payload ends the session: onReady
									// true returns 28680 at once; otherwise the thread waits on
									// this object until notified or interrupted, then returns 0.
									if (head.dataLen == 0) {
										this.log.error("received a end flag, i will close this session.");
										if (listener != null) {
											if (listener.onReady(serverInfo))
												return 28680;
											synchronized (this) {
												try {
													wait();
												} catch (InterruptedException e) {
													Thread.currentThread().interrupt();
													e.printStackTrace();
												}
											}
											return code;
										} else {
											return 28680;
										}
									}
									enqueueReceived(buffer, head);
									break;
								case 1:
									break;
								default:
									type = head.type;
								}

							}

						} else if (code == -1) {
							// Other non-zero read codes are kept and stop sending for this key.
							code = 28680;
						}

					}
					if (isKeepAliveDue()) {
						this.sendQueue.offer(this.keepAliveBuffer.clear());
						this.log.info("going to send a keepalive:" + code);
					}

					// On 28679 the code is kept, so later keys skip sending unless a new read
					// resets it, and the pass returns it.
					if (code != 0 || this.sendQueue.isEmpty()) {
						continue;
					}
					code = sendQueued();
					if (code == 28679) {
						continue;
					}
					this.log.info("send to server :" + code);
					// Reset so a pass that ends with a successful send returns 0.
					code = 0;
				}

			}

		} catch (ClosedSelectorException e) {
			// A closed selector or cancelled key gives 28886; other I/O errors return the current
			// code.
			e.printStackTrace();
			return 28886;
		} catch (CancelledKeyException localCancelledKeyException) {
			localCancelledKeyException.printStackTrace();
			return 28886;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return code;

	}

	/**
	 * Stores the listener and performs the handshake; on success it sets a 128 KiB receive buffer
	 * and opens the selector, whose failure gives -1699.
	 */
	public int connect(Callback cb) {
		int code = 0;
		listener = cb;
		connecting = true;

		code = sendHead();

		// an interrupted connect returns without clearing the connecting flag
		if (code == 24578) {
			return code;
		}

		if (code == 0) {
			channel.setBlocking(false);
			channel.setReceiveBufferSize(131072);

			if (openSelector() == true)
				writeHeader(keepAliveBuffer);
			else {
				code = -1699;
			}
		}

		connecting = false;
		return code;
	}

	/**
	 * Content-Length counts characters, e.g. token abc gives body Token=abc of length 9. Reply
	 * byte 0 is success, 1 gives 28775, 2 gives -2000, 3 gives -2100. A short send gives 28679,
	 * and a reply that is not exactly one byte gives 28680. The receive time set here starts the
	 * timeout clock.
	 */
	private int sendHead() {
		channel.open();
		try {
			channel.connectHost(host, port);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			e.printStackTrace();
			channel.close();
			return 24578;
		}

		String pathToken = "Token=" + token;
		String http = "POST /DispatchServer.cgi HTTP/1.0\r\n" + "Content-Type: application/x-www-form-urlencoded\r\n" + "Content-Length: " + pathToken.length() + "\r\n" + "Connection: Keep-Alive\r\n\r\n"
				+ pathToken;

		int code;
		if (channel.send(http) == http.length()) {
			ByteBuffer buf = ByteBuffer.allocate(1);

			code = channel.receive(buf);
			lastReceiveTime = new Date().getTime();
			if (code == 1) {
				switch (buf.get(0)) {
				case 2:
					log.error("in Create,channel token error.");
					return -2000;

				case 3:
					log.error("in Create,type error.");
					return -2100;

				case 1:
					log.error("DC: in Create,channel already been established.");
					return 28775;

				case 0:
					log.info("DC: create Data channel successful..");
					return 0;

				}

			} else
				return 28680;

		} else {
			return 28679;
		}

		// unknown reply byte: the received length is returned
		return code;
	}

	/**
	 * Zeroing the timestamps makes a keep-alive due at once and turns off the timeout check until
	 * the next receive.
	 */
	public void close() {
		if (this.pollThread != null) {
			this.pollThread.interrupt();
		}
		this.channel.close();

		try {
			this.selector.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.receiveQueue.clear();
		this.sendQueue.clear();
		this.lastSendTime = 0L;
		this.lastReceiveTime = 0L;

		log.info("Close out");
	}
}
