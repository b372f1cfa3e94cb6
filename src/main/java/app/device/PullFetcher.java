/*
 * Thread that pulls a recorded file through its SgTarget owner. run steps through GET_TOKEN,
 * QUERY_FILE and CONNECT_FILE_SERVER, then dispatches channel data while the data handler moves
 * between WAIT_FIRST_VIDEO, WAIT_MAIN_VIDEO and NORMAL_PLAY. On each failure the status handler
 * decides whether to retry from the token step. The loop runs until shutdown clears the data
 * handler.
 */
package app.device;

import app.dispatch.ConnectArgs;

public class PullFetcher extends StreamFetcher {
	/** Querying the file to pull. */
	private static final byte STATE_QUERY_FILE = 1;
	/** Connecting to the server that serves the file. */
	private static final byte STATE_CONNECT_FILE_SERVER = 5;

	private MediaTarget mediaTarget;

	public PullFetcher(MediaTarget mediaTarget) {
		super(mediaTarget.owner);
		this.mediaTarget = mediaTarget;
	}

	@Override
	public void setPaused(boolean paused) {
		if (this.paused != paused) {
			this.paused = paused;
			if (!paused) {
				synchronized (this) {
					this.notify();
				}
			}
		}
	}

	public void run() {
		int timeout = 0;
		lastTick = 0;
		setState(STATE_GET_TOKEN);
		while (this.dataHandler != null) {
			SgTarget sg = (SgTarget) this.device;
			switch (this.state) {
			case STATE_GET_TOKEN: {// 请求token
				long now = System.currentTimeMillis();
				if (now - this.lastTick < this.retryDelay) {
					timeout = 500;
					break;
				}

				// Each attempt lengthens the gap by one second, from 4 s up to 9 s; once
				// retryDelay reaches 10000 it drops back to 3 s.
				this.retryDelay += 1000;
				if (this.retryDelay == 10000) {
					this.retryDelay = 3000;
				}

				this.lastTick = System.currentTimeMillis();

				int r2 = 0;
				// An extended session gets a stream token. Otherwise the pull-mode request sends
				// the time range of sg.target, so setTarget must have run.
				if (CrClient.getInstance().isExtended()) {
					r2 = sg.query();
				} else {
					r2 = sg.request("CTL_SG_CEFSVODFile_PullMode");
				}

				if (r2 != 0) {
					if (notifyStatus(sg, r2)) {
						if (r2 == 6160) {
							return;
						}

						this.setState(STATE_GET_TOKEN);
					} else {
						return;
					}

					break;
				}

				// Without a status handler the state stays at the token step, and the request
				// repeats after the delay.
				if (statusHandler != null) {
					this.setState(STATE_QUERY_FILE);
					statusHandler.onStatus(sg, STATE_QUERY_FILE, 0);
				}
				break;
			}
			case STATE_QUERY_FILE: {
				// Fills the length and flags of mediaTarget using the host, port and path stored
				// by the token step.
				int r2 = sg.query(mediaTarget);
				if (r2 != 0) {
					if (notifyStatus(sg, r2)) {
						this.setState(STATE_GET_TOKEN);
					} else {
						return;
					}

					break;
				}
				this.setState(STATE_CONNECT_FILE_SERVER);
				statusHandler.onStatus(sg, STATE_CONNECT_FILE_SERVER, 0);
				break;
			}
			case STATE_NORMAL_PLAY: // 等待视频流开始传输.
			case STATE_WAIT_FIRST_VIDEO:
			case STATE_WAIT_MAIN_VIDEO: {
				int status = this.channel.selectAndDispatch();
				if (status != 0) {
					// Status 2 loops at once, skipping the sleep and the pause check; status 0
					// sleeps 100 ms.
					if (status != 2) {
						// The failed channel is closed, whether the fetcher retries or ends.
						this.channel.close();
						this.channel = null;
						if (notifyStatus(sg, 28680)) {
							this.setState(STATE_GET_TOKEN);
						} else {
							return;
						}
						break;
					}
					continue;
				}
				timeout = 100;
			}
				break;
			case STATE_CONNECT_FILE_SERVER: {
				ConnectArgs args = new ConnectArgs();
				args.address = sg.getHost();
				args.port = sg.getPort();
				args.token = sg.getPath();
				this.channel = new NamedWorker(getName());
				this.channel.setLoginInfo(args);
				if (this.channel.connect() != 0) {// 连接服务器失败.
					this.channel.close();
					this.channel = null;
					if (notifyStatus(sg, 24578)) {
						this.setState(STATE_GET_TOKEN);
					} else {
						return;
					}

					break;
				}

				this.setState(STATE_WAIT_FIRST_VIDEO);
				this.channel.attachment = sg;
				PacketHandler dh = this.dataHandler;
				// A FetchCallback gets raw buffers through release; any other handler gets packets
				// through onData.
				if (dh instanceof FetchCallback) {
					this.channel.setDataCallback((FetchCallback) dh);
				} else {
					this.channel.setListener(dh);
				}

				if (statusHandler != null) {
					statusHandler.onStatus(sg, STATE_WAIT_FIRST_VIDEO, 0);
				}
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
			synchronized (this) {
				// Waits only once, so any notify on this object resumes the loop.
				if (paused) {
					try {
						this.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
						interrupt();
					}
				}
			}
		}
	}// end run
}
