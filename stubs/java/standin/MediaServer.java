/*
 * Stand-in for the data channel (media port) of the video server the app talks to (not the real thing).
 * A stream is asked for on the control session, which registers a token here; the app then connects,
 * sends "POST /DispatchServer.cgi ... Token=<token>" and gets one byte (0 ok, 1 already connected,
 * 2 bad token). Frames go out as FrameCodec builds them (20-byte frame header, 8-byte packets):
 * live video and recordings from the H.264 clip stubs/data/clip.h264 split into access units, live audio as
 * IMA ADPCM frames in the layout of stubs/native/adpcm.h (also interleaved in a camera's live video when its
 * PU has the IA of the same index), GPS records moving along a circle, and downloads
 * (snapshot JPEG stubs/data/snapshot.jpg) in type-3 frames. Talk frames coming up are counted.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import app.dispatch.EncodedFrame;
import app.dispatch.FrameCodec;

final class MediaServer {
	enum Kind {
		/** From CTL_SCHEDULER_RequestTokenSets: a later VOD or download request says what to send. */
		PENDING, VIDEO, AUDIO, GPS, TALK, VOD, DOWNLOAD
	}

	/** What a token streams. */
	static final class Spec {
		Kind kind = Kind.PENDING;
		String puid;
		int idx;
		/** TALK: also send audio down (CTL_SCHEDULER_StartTalk). */
		boolean talkDown;
		/** VOD: recording begin and end (s), and where to start (s from begin). */
		long begin;
		long end;
		long offset;
		/** DOWNLOAD: the bytes to send. */
		byte[] payload;
		volatile boolean connected;
	}

	static final byte FRAME_VIDEO = 1;
	static final byte FRAME_AUDIO = 2;
	static final byte FRAME_DOWNLOAD = 3;
	/** Frame type of GPS records; the app does not check it. */
	static final byte FRAME_GPS = 4;
	/** One download frame fills exactly one 1392-byte packet, so the app writes no padding but the last one's. */
	static final int DOWNLOAD_CHUNK = 1392 - 20;
	static final int AUDIO_SAMPLES = 720;

	private final VideoServer owner;
	private final Map<String, Spec> tokens = new ConcurrentHashMap<String, Spec>();
	private final Set<Socket> sockets = Collections.synchronizedSet(new HashSet<Socket>());
	private final AtomicInteger tokenSeq = new AtomicInteger(1);
	final AtomicInteger talkFrames = new AtomicInteger();
	final H264Clip clip;
	final byte[] jpeg;
	private ServerSocket server;
	private volatile boolean running;

	MediaServer(VideoServer owner) throws IOException {
		this.owner = owner;
		this.clip = new H264Clip(readData("clip.h264"));
		this.jpeg = readData("snapshot.jpg");
	}

	/** A data file from the system property standin.data, else stubs/data under the working directory or a parent. */
	static byte[] readData(String name) throws IOException {
		String dir = System.getProperty("standin.data");
		if (dir != null) {
			return Files.readAllBytes(new File(dir, name).toPath());
		}
		for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile()) {
			File f = new File(d, "stubs/data/" + name);
			if (f.isFile()) {
				return Files.readAllBytes(f.toPath());
			}
		}
		throw new IOException("stand-in data file not found: stubs/data/" + name);
	}

	int start(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		running = true;
		VideoServer.daemon("standin-media-accept", new Runnable() {
			public void run() {
				while (running) {
					try {
						final Socket s = server.accept();
						sockets.add(s);
						VideoServer.daemon("standin-media", new Runnable() {
							public void run() {
								try {
									serve(s);
								} catch (IOException e) {
									// peer gone
								} finally {
									VideoServer.closeQuietly(s);
									sockets.remove(s);
								}
							}
						});
					} catch (IOException e) {
						return;
					}
				}
			}
		});
		return server.getLocalPort();
	}

	void stop() {
		running = false;
		VideoServer.closeQuietly(server);
		synchronized (sockets) {
			for (Socket s : new ArrayList<Socket>(sockets)) {
				VideoServer.closeQuietly(s);
			}
		}
	}

	String register(Spec spec) {
		String token = String.format("TK%06d%08x", tokenSeq.getAndIncrement(), (int) (Math.random() * Integer.MAX_VALUE));
		tokens.put(token, spec);
		return token;
	}

	/** Push mode: the app names a token it got from RequestTokenSets; an unknown one is taken as given. */
	void assign(String token, Spec spec) {
		Spec old = tokens.get(token);
		if (old != null) {
			synchronized (old) {
				old.kind = spec.kind;
				old.puid = spec.puid;
				old.idx = spec.idx;
				old.begin = spec.begin;
				old.end = spec.end;
				old.offset = spec.offset;
				old.payload = spec.payload;
				old.notifyAll();
			}
		} else if (token != null) {
			tokens.put(token, spec);
		}
	}

	private void serve(Socket s) throws IOException {
		s.setTcpNoDelay(true);
		DataInputStream in = new DataInputStream(s.getInputStream());
		final OutputStream out = s.getOutputStream();
		Map<String, String> form = VideoServer.readPost(in);
		if (form == null) {
			return;
		}
		String token = form.get("Token");
		Spec spec = token == null ? null : tokens.get(token);
		if (spec == null) {
			out.write(2);
			return;
		}
		synchronized (spec) {
			if (spec.connected) {
				out.write(1);
				return;
			}
			spec.connected = true;
		}
		out.write(0);
		out.flush();
		synchronized (spec) {
			long until = System.currentTimeMillis() + 30000;
			while (spec.kind == Kind.PENDING && System.currentTimeMillis() < until) {
				try {
					spec.wait(200);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
		final Stream stream = new Stream(spec, out);
		VideoServer.daemon("standin-media-send", new Runnable() {
			public void run() {
				stream.send();
			}
		});
		stream.receive(in);
	}

	/** One connected data channel: send() runs on its own thread; receive() reads until the app closes. */
	private final class Stream {
		final Spec spec;
		final OutputStream out;
		volatile boolean closed;
		long lastSent;
		int frameIndex = 1;
		boolean talkHeard;

		Stream(Spec spec, OutputStream out) {
			this.spec = spec;
			this.out = out;
		}

		void send() {
			try {
				switch (spec.kind) {
				case VIDEO:
					// Every camera sends the same looped clip, whatever puid and idx say; idx only
					// decides whether the tone is mixed in, which happens when the PU has an IA of
					// that index.
					sendVideo(0, Long.MAX_VALUE, owner.model.find(spec.puid).find("IA", String.valueOf(spec.idx)) != null);
					break;
				case AUDIO:
					// Every AUDIO stream and every talk-down stream gets the same 440 Hz tone, not
					// sound from the named PU.
					sendAudio();
					break;
				case GPS:
					sendGps();
					break;
				case TALK:
					if (spec.talkDown) {
						sendAudio();
					} else {
						idle();
					}
					break;
				case VOD:
					// A recording plays the looped clip from second offset up to its length, which
					// is 30 s for the model's recordings, not pictures from its own time.
					sendVideo(spec.offset, spec.end - spec.begin, false);
					sendEnd();
					idle();
					break;
				case DOWNLOAD:
					sendDownload();
					sendEnd();
					idle();
					break;
				default:
					sendEnd();
					idle();
				}
			} catch (IOException e) {
				closed = true;
			} catch (InterruptedException e) {
				closed = true;
			}
		}

		/**
		 * Video from second `from` to second `until` of the looped clip, paced at its frame rate; starts on a key frame.
		 * With audio, each video frame is followed by the tone frames due by its timestamp.
		 */
		private void sendVideo(long from, long until, boolean audio) throws IOException, InterruptedException {
			Adpcm coder = new Adpcm();
			short[] pcm = new short[AUDIO_SAMPLES];
			long samples = 0;
			int fps = clip.fps;
			long first = from * fps;
			first -= first % clip.gop();
			long last = until == Long.MAX_VALUE ? Long.MAX_VALUE : until * fps;
			long start = System.currentTimeMillis();
			for (long n = first; n < last && !closed; n++) {
				int unit = (int) (n % clip.units.size());
				byte[] au = clip.units.get(unit);
				byte[] data = new byte[28 + au.length];
				ByteBuffer h = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
				h.putShort((short) clip.width).putShort((short) clip.height);
				System.arraycopy(au, 0, data, 28, au.length);
				long ts = n * 1000 / fps;
				frame(FRAME_VIDEO, ts, clip.key[unit], data);
				for (; audio && samples / 8 <= ts; samples += pcm.length) {
					frame(FRAME_AUDIO, samples / 8, true, coder.encode(tone(samples, pcm)));
				}
				pace(start, (n - first + 1) * 1000 / fps);
			}
		}

		/** The 8 kHz tone (440 Hz, half a second on, half off) from sample `first` on, into pcm. */
		private short[] tone(long first, short[] pcm) {
			for (int i = 0; i < pcm.length; i++) {
				long t = first + i;
				boolean on = (t / 4000) % 2 == 0;
				pcm[i] = on ? (short) (6000 * Math.sin(2 * Math.PI * 440 * t / 8000.0)) : 0;
			}
			return pcm;
		}

		/** The tone in 720-sample ADPCM frames. */
		private void sendAudio() throws IOException, InterruptedException {
			Adpcm coder = new Adpcm();
			short[] pcm = new short[AUDIO_SAMPLES];
			long start = System.currentTimeMillis();
			for (long n = 0; !closed; n++) {
				frame(FRAME_AUDIO, n * pcm.length / 8, true, coder.encode(tone(n * pcm.length, pcm)));
				pace(start, (n + 1) * pcm.length / 8);
			}
		}

		/** One GPS record a second, LE: short count, short 0, then 36 bytes per record. */
		private void sendGps() throws IOException, InterruptedException {
			DeviceModel.Pu pu = owner.model.find(spec.puid);
			long start = System.currentTimeMillis();
			for (long n = 0; !closed; n++) {
				long now = System.currentTimeMillis();
				// spec.idx is not used here: every GPS of a PU reports the same circle about the
				// PU's place.
				float[] p = DeviceModel.gpsPosition(pu, now / 1000.0);
				ByteBuffer b = ByteBuffer.allocate(4 + 36).order(ByteOrder.LITTLE_ENDIAN);
				b.putShort((short) 1).putShort((short) 0);
				b.putFloat(p[0]).putFloat(p[1]).putFloat(p[2]).putFloat(p[3]).putFloat(p[4]);
				b.putInt((int) (now / 1000)).putShort((short) 0);
				b.put((byte) 0).put((byte) 0);
				b.putShort((short) 8).putShort((short) 0).putInt(0);
				frame(FRAME_GPS, n * 1000, false, b.array());
				pace(start, (n + 1) * 1000);
			}
		}

		private void sendDownload() throws IOException {
			byte[] p = spec.payload;
			for (int off = 0; off < p.length && !closed; off += DOWNLOAD_CHUNK) {
				byte[] chunk = new byte[Math.min(DOWNLOAD_CHUNK, p.length - off)];
				System.arraycopy(p, off, chunk, 0, chunk.length);
				frame(FRAME_DOWNLOAD, off, false, chunk);
			}
		}

		/** Keeps the channel open with keepalive packets until the app closes it. */
		private void idle() throws IOException, InterruptedException {
			while (!closed) {
				Thread.sleep(200);
				if (System.currentTimeMillis() - lastSent >= 3000) {
					write(new byte[] { 3, 1, 0, 0, 0, 0, 0, 0 });
				}
			}
		}

		private void pace(long start, long dueMs) throws InterruptedException {
			long wait = start + dueMs - System.currentTimeMillis();
			if (wait > 0) {
				Thread.sleep(wait);
			}
		}

		private void frame(byte type, long ts, boolean key, byte[] data) throws IOException {
			EncodedFrame f = new EncodedFrame(type, data, 0, data.length, (byte) (key ? 1 : 0), ts);
			f.packetIndex = frameIndex++;
			Queue packets = FrameCodec.splitPackets(FrameCodec.buildPacket(f), f.keyFrameFlag);
			ByteArrayOutputStream all = new ByteArrayOutputStream();
			for (Object o : packets) {
				ByteBuffer p = (ByteBuffer) o;
				all.write(p.array(), 0, p.limit());
			}
			write(all.toByteArray());
		}

		/** End of stream: a data packet of length 0, first and last. */
		private void sendEnd() throws IOException {
			write(new byte[] { 3, 0, 0, 0, 1, 1, 0, 0 });
		}

		private synchronized void write(byte[] b) throws IOException {
			out.write(b);
			out.flush();
			lastSent = System.currentTimeMillis();
		}

		/** Reads the app's packets (keepalives, talk frames) until it closes the channel. */
		void receive(DataInputStream in) {
			byte[] head = new byte[8];
			int frameBytes = 0;
			byte frameType = 0;
			try {
				while (!closed) {
					in.readFully(head);
					if (head[0] != 3) {
						break;
					}
					if (head[1] == 1) {
						continue;
					}
					int len = ((head[2] & 255) << 8) | (head[3] & 255);
					byte[] payload = new byte[len];
					in.readFully(payload);
					if (head[4] == 1) {
						frameBytes = 0;
						frameType = len > 4 ? payload[4] : 0;
					}
					frameBytes += len;
					if (head[5] == 1 && len > 0 && spec.kind == Kind.TALK) {
						talkFrames.incrementAndGet();
						if (!talkHeard) {
							talkHeard = true;
							owner.log(String.format("%s OA%d talk audio received (frame type %d, %d bytes)", spec.puid,
									spec.idx, frameType, frameBytes - 20));
						}
					}
				}
			} catch (EOFException e) {
				// closed by the app
			} catch (SocketTimeoutException e) {
				// gone quiet
			} catch (IOException e) {
				// reset
			}
			closed = true;
		}
	}

	/** The clip split into access units, each with 4-byte start codes, and SPS/PPS in front of every IDR. */
	static final class H264Clip {
		final List<byte[]> units = new ArrayList<byte[]>();
		final boolean[] key;
		final int width;
		final int height;
		/**
		 * The rate is fixed at 10 frames a second and is not read from the stream, so timestamps
		 * and pacing assume 10 fps whatever the clip holds.
		 */
		final int fps = 10;

		H264Clip(byte[] stream) {
			List<int[]> nals = new ArrayList<int[]>();
			for (int i = 0; i + 3 <= stream.length; i++) {
				if (stream[i] == 0 && stream[i + 1] == 0 && stream[i + 2] == 1) {
					nals.add(new int[] { i + 3, 0 });
					i += 2;
				}
			}
			for (int n = 0; n < nals.size(); n++) {
				int end = n + 1 < nals.size() ? nals.get(n + 1)[0] - 3 : stream.length;
				while (end > nals.get(n)[0] && stream[end - 1] == 0) {
					end--;
				}
				nals.get(n)[1] = end;
			}
			byte[] sps = null;
			byte[] pps = null;
			List<Boolean> keys = new ArrayList<Boolean>();
			ByteArrayOutputStream au = new ByteArrayOutputStream();
			boolean hasSlice = false;
			boolean idr = false;
			boolean hasSps = false;
			for (int[] nal : nals) {
				byte[] unit = new byte[nal[1] - nal[0]];
				System.arraycopy(stream, nal[0], unit, 0, unit.length);
				int type = unit[0] & 31;
				boolean slice = type == 1 || type == 5;
				if (hasSlice && (slice || type == 7 || type == 8 || type == 9 || type == 6)) {
					addUnit(au, idr, hasSps, sps, pps, keys);
					au.reset();
					hasSlice = idr = hasSps = false;
				}
				if (type == 7) {
					sps = unit;
					hasSps = true;
				} else if (type == 8) {
					pps = unit;
				}
				hasSlice |= slice;
				idr |= type == 5;
				au.write(0);
				au.write(0);
				au.write(0);
				au.write(1);
				au.write(unit, 0, unit.length);
			}
			if (hasSlice) {
				addUnit(au, idr, hasSps, sps, pps, keys);
			}
			key = new boolean[keys.size()];
			for (int i = 0; i < key.length; i++) {
				key[i] = keys.get(i);
			}
			int[] size = spsSize(sps);
			width = size[0];
			height = size[1];
		}

		private void addUnit(ByteArrayOutputStream au, boolean idr, boolean hasSps, byte[] sps, byte[] pps, List<Boolean> keys) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			if (idr && !hasSps && sps != null && pps != null) {
				for (byte[] u : new byte[][] { sps, pps }) {
					b.write(0);
					b.write(0);
					b.write(0);
					b.write(1);
					b.write(u, 0, u.length);
				}
			}
			b.write(au.toByteArray(), 0, au.size());
			units.add(b.toByteArray());
			keys.add(idr);
		}

		/** Frames from one key frame to the next. */
		int gop() {
			for (int i = 1; i < key.length; i++) {
				if (key[i]) {
					return i;
				}
			}
			return key.length;
		}

		/** Width and height from the SPS (baseline, main or extended profile). */
		static int[] spsSize(byte[] sps) {
			ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
			for (int i = 1; i < sps.length; i++) {
				if (i >= 3 && sps[i] == 3 && sps[i - 1] == 0 && sps[i - 2] == 0) {
					continue;
				}
				rbsp.write(sps[i]);
			}
			Bits r = new Bits(rbsp.toByteArray());
			int profile = r.bits(8);
			r.bits(16);
			r.ue();
			int chroma = 1;
			if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44 || profile == 83
					|| profile == 86 || profile == 118 || profile == 128) {
				chroma = r.ue();
				if (chroma == 3) {
					r.bits(1);
				}
				r.ue();
				r.ue();
				r.bits(1);
				if (r.bits(1) == 1) {
					for (int i = 0; i < (chroma != 3 ? 8 : 12); i++) {
						if (r.bits(1) == 1) {
							int last = 8, next = 8;
							for (int j = 0; j < (i < 6 ? 16 : 64) && next != 0; j++) {
								next = (last + r.se() + 256) % 256;
								last = next == 0 ? last : next;
							}
						}
					}
				}
			}
			r.ue();
			int pocType = r.ue();
			if (pocType == 0) {
				r.ue();
			} else if (pocType == 1) {
				r.bits(1);
				r.se();
				r.se();
				int n = r.ue();
				for (int i = 0; i < n; i++) {
					r.se();
				}
			}
			r.ue();
			r.bits(1);
			int w = (r.ue() + 1) * 16;
			int mapUnits = r.ue() + 1;
			int frameMbsOnly = r.bits(1);
			int h = mapUnits * 16 * (2 - frameMbsOnly);
			if (frameMbsOnly == 0) {
				r.bits(1);
			}
			r.bits(1);
			if (r.bits(1) == 1) {
				int cropX = chroma == 3 ? 1 : 2;
				int cropY = (chroma == 1 ? 2 : 1) * (2 - frameMbsOnly);
				w -= (r.ue() + r.ue()) * cropX;
				h -= (r.ue() + r.ue()) * cropY;
			}
			return new int[] { w, h };
		}
	}

	private static final class Bits {
		final byte[] data;
		int pos;

		Bits(byte[] data) {
			this.data = data;
		}

		int bits(int n) {
			int v = 0;
			for (int i = 0; i < n; i++, pos++) {
				v = (v << 1) | ((data[pos >> 3] >> (7 - (pos & 7))) & 1);
			}
			return v;
		}

		int ue() {
			int zeros = 0;
			while (bits(1) == 0) {
				zeros++;
			}
			return (1 << zeros) - 1 + bits(zeros);
		}

		int se() {
			int k = ue();
			return (k & 1) == 1 ? (k + 1) / 2 : -(k / 2);
		}
	}

	/**
	 * IMA ADPCM coder in the frame layout of stubs/native/adpcm.h: [s16 predictor LE][u8 step index][u8 0],
	 * then 2 samples a byte, the first in the low nibble; the header holds the state before the first sample.
	 */
	static final class Adpcm {
		private static final int[] STEPS = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41,
				45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371,
				408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272,
				2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487,
				12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };
		private static final int[] INDEX = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };
		private int pred;
		private int index;

		private void step(int n) {
			int step = STEPS[index];
			int diff = step >> 3;
			if ((n & 4) != 0) {
				diff += step;
			}
			if ((n & 2) != 0) {
				diff += step >> 1;
			}
			if ((n & 1) != 0) {
				diff += step >> 2;
			}
			pred += (n & 8) != 0 ? -diff : diff;
			pred = Math.max(-32768, Math.min(32767, pred));
			index = Math.max(0, Math.min(88, index + INDEX[n]));
		}

		private int encode1(int sample) {
			int diff = sample - pred;
			int step = STEPS[index];
			int n = 0;
			if (diff < 0) {
				n = 8;
				diff = -diff;
			}
			if (diff >= step) {
				n |= 4;
				diff -= step;
			}
			if (diff >= step >> 1) {
				n |= 2;
				diff -= step >> 1;
			}
			if (diff >= step >> 2) {
				n |= 1;
			}
			step(n);
			return n;
		}

		byte[] encode(short[] pcm) {
			byte[] out = new byte[4 + (pcm.length + 1) / 2];
			out[0] = (byte) pred;
			out[1] = (byte) (pred >> 8);
			out[2] = (byte) index;
			for (int i = 0; i < pcm.length; i++) {
				int n = encode1(pcm[i]);
				out[4 + i / 2] |= (byte) ((i & 1) == 0 ? n : n << 4);
			}
			return out;
		}
	}
}
