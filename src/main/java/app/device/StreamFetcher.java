/*
 * Background thread that obtains a stream token for a device, connects a channel and keeps
 * dispatching its data until shutdown. run steps through GET_TOKEN, CONNECT_SERVER and the three
 * video states, while the data handler moves between the video states with setState. The status
 * handler hears every state change and decides on each failure whether to retry or stop. shutdown
 * must be called from another thread.
 */
package app.device;

import app.dispatch.Channel;
import app.dispatch.ConnectArgs;

public class StreamFetcher extends Thread {
	/** Requesting a stream token. */
	protected static final byte STATE_GET_TOKEN = 0;
	/** Connecting to the stream server. */
	protected static final byte STATE_CONNECT_SERVER = 1;
	/** Receiving frames after a key frame. */
	protected static final byte STATE_NORMAL_PLAY = 2;
	/** Connected, waiting for the first frame. */
	protected static final byte STATE_WAIT_FIRST_VIDEO = 3;
	/** Waiting for a key frame. */
	protected static final byte STATE_WAIT_MAIN_VIDEO = 4;

	public long bytesReceived = 0;
	/**
	 * Set only after connect and handler setup succeed; cleared on failure, at the end of run and
	 * by shutdown.
	 */
	Channel      channel;
	protected Device device;
	protected CrClient session = null;
	/**
	 * Minimum gap in ms between token attempts; it grows with each attempt.
	 */
	protected long retryDelay = 3000;
	protected long lastTick;
	protected boolean paused;
	private TargetInfo deviceInfo;
	/**
	 * Written through setState by the data handlers and read by run on each pass.
	 */
	protected volatile byte state;
	protected volatile PacketHandler dataHandler;
	protected volatile StatusHandler statusHandler;

	public StreamFetcher(Device device, TargetInfo info) {
		super(String.format("NewStreamFetcher[%s]", device.getName()));
		this.device = device;
		// A null info falls back to the device's own config.
		this.deviceInfo = info == null ? device.getConfig() : info;
	}

	public StreamFetcher(Device device) {
		this(device, device.getConfig());
	}

	public Channel getChannel() {
		return channel;
	}

	/**
	 * Repeating the current state notifies nobody; each change is reported with reason 0.
	 */
	public void setState(byte next) {
		if (state != next) {
			state = next;
			StatusHandler handler = statusHandler;
			if (handler != null) {
				handler.onStatus(device, next, 0);
			}
		}
	}

	public void setChannelSpeed(int speed) {
		// Read once into a local, so a concurrent clear cannot null it between the check and the
		// use.
		Channel channel = this.channel;
		if (channel != null) {
			channel.setLimit(speed);
		}
	}

	public void setStatusHandler(StatusHandler h) {
		statusHandler = h;
	}

	public void setDataHandler(PacketHandler h) {
		dataHandler = h;
	}

	/**
	 * Resuming restarts from the token step before it wakes the paused run loop.
	 */
	public void setPaused(boolean paused) {
		if (this.paused != paused) {
			this.paused = paused;
			if (!paused) {
				setState(STATE_GET_TOKEN);
				synchronized (this) {
					this.notify();
				}
			}
		}
	}

	protected boolean notifyStatus(Device device, int status) {
		StatusHandler handler = statusHandler;
		if (handler != null) {
			// Only a return of 1 means retry; with no handler the fetcher stops.
			return 1 == handler.onStatus(device, state, status);
		} else {
			return false;
		}
	}

	public void shutdown() {
		// Clearing dataHandler first ends the run loop. interrupt and cancelLastRequest then act
		// on any sleep, wait or pending request, and join waits for run to close the channel.
		// Called from the fetcher thread itself, join would never return.
		dataHandler = null;
		statusHandler = null;
		interrupt();
		CrClient session = this.session;
		if (null == session) {
			session = CrClient.getInstance();
		}

		session.cancelLastRequest();
		try {
			join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		channel = null;
	}// end shutdown



	public void run() {
		int timeout = 0;
		lastTick = 0;
		setState(STATE_GET_TOKEN);
		while (this.dataHandler != null) {
			Device sg = this.device;
			switch (this.state) {
			case STATE_GET_TOKEN: {// 请求token
				long now = System.currentTimeMillis();
				// Until retryDelay has passed since the last attempt, each pass sleeps 500 ms;
				// with lastTick 0 the first attempt runs at once.
				if (now - this.lastTick < this.retryDelay) {
					timeout = 500;
					break;
				}

				this.retryDelay += 1000;
				if (this.retryDelay == 10000) {
					this.retryDelay = 3000;
				}

				this.lastTick = System.currentTimeMillis();

				// session may be null here; Device.run receives it as is.
				int r2 = sg.run(this.session, this.deviceInfo, null);

				if (r2 != 0) {
					// retry right away unless the handler gives up or the error is 6160
					if (notifyStatus(sg, r2) && r2 != 6160) {
						continue;
					}
					return;
				} else {
					this.setState(STATE_CONNECT_SERVER);
				}
				break;
			}
			case STATE_CONNECT_SERVER: {
				// A new channel is made for each attempt, and a failed one is closed and dropped.
				Channel transfer = new NamedWorker(getName());
				ConnectArgs args = new ConnectArgs();
				args.address = sg.getHost();
				args.port = sg.getPort();
				args.token = sg.getPath();
				transfer.setLoginInfo(args);
				if (transfer.connect() != 0) {// 连接服务器失败.
					transfer.close();
					if (notifyStatus(sg, 24578)) {
						this.setState(STATE_GET_TOKEN);
					} else {
						return;
					}

					break;
				}

				transfer.attachment = sg;
				PacketHandler dh = this.dataHandler;
				if (dh instanceof FetchCallback) {
					transfer.setDataCallback((FetchCallback) dh);
				} else {
					transfer.setListener(dh);
				}

				this.channel = transfer;
				this.setState(STATE_WAIT_FIRST_VIDEO);
				break;
			}
			case STATE_NORMAL_PLAY: // 等待视频流开始传输.
			case STATE_WAIT_FIRST_VIDEO:
			case STATE_WAIT_MAIN_VIDEO: {
				Channel channel = this.channel;
				// A missing channel yields -50, which takes the failure path.
				int status = -50;
				if (channel != null)
					status = channel.selectAndDispatch();
				if (status != 0) {
					if (status != 2) {
						// The failed channel is closed, whether the fetcher retries or ends.
						if (channel != null) {
							channel.close();
							this.channel = null;
						}
						if (notifyStatus(sg, 28680)) {
							this.setState(STATE_GET_TOKEN);
						} else {
							return;
						}
						break;
					}
					// Status 2 loops at once, with no sleep or pause check.
					continue;
				}
				timeout = 1;
				break;
			}
			default:
				break;
			}// end switch

			if (!paused && timeout != 0) {
				try {
					sleep(timeout);
				} catch (InterruptedException e) {
					e.printStackTrace();
					interrupt();
				}
			}
			// Checks paused again after every wake-up, so only setPaused(false) or shutdown releases
			// the thread.
			synchronized (this) {
				while (paused && this.dataHandler != null) {
					try {
						this.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}// end while
		// Whatever ended the loop, an open channel is closed here.
		Channel channel = this.channel;
		if (channel != null) {
			channel.close();
			this.channel = null;
		}
	}// end run
}
