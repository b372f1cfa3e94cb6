/*
 * Process-wide singleton that feeds stream packets into a native writer. start saves the
 * RecordInfo and then opens the writer. pump drops packets until the first key video packet
 * arrives, then routes each packet by stream ID and records per-stream timestamps. stop closes the
 * writer, writes the end time into the record file, clears the timestamps, and drops the singleton
 * so the next getInstance builds a fresh one.
 */
package recorder;

import libs.ReaderWriter;

public class StreamRecorder {
	private static StreamRecorder instance = null;

	private StreamRecorder() {
	}

	public static StreamRecorder getInstance() {
		if (instance == null) {
			instance = new StreamRecorder();
		}
		return instance;
	}

	/**
	 * This callback receives error codes from video writes only and is cleared by stop.
	 */
	private com.selravia.mcu.render.ErrorListener callback;

	public synchronized int pump(byte streamID, byte streamData[], int offset,
			int len) {
		int ret = 0;

		// recording starts with the first packet of stream 1 whose key flag (byte 8 from offset) is 1
		if (!started) {
			if (streamID != 1) {
				return 0;
			}

			if (streamData[offset + 8] != 1) {
				return 0;
			}

			started = true;
		}

		// The timestamp is read from the bytes starting at offset+4. Stream IDs 1 to 3 map to
		// slots 0 to 2; for example, stream 2 stores into timestamps[1].
		long ts = util.FileUtils.readLong(streamData, offset + 4, true);
		if (streamID >= 1 && streamID <= 3) {
			timestamps[streamID - 1] = ts;
		}

		switch (streamID) {
		case 1:
			ret = writer.pumpVideo(handle, streamData, offset, len);
		
			// Errors from audio writes are returned to the caller but are not reported to the
			// callback.
			if (ret != 0 && callback != null) {
				callback.onError(ret);
			}

			break;
		case 2:
			ret = writer.pumpRemoteAudio(handle, streamData, offset, len);
			break;

		case 3:
			ret = writer.pumpLocalAudio(handle, streamData, offset, len);
			break;

		default:
			// Unknown stream IDs return 8192, the same code open returns on failure.
			ret = 8192;
			break;
		}

		return ret;
	}

	ReaderWriter writer;
	private int handle;
	private RecordInfo current;
	private boolean started;
	private final long timestamps[] = new long[3];

	public int start(RecordInfo record, int bufferSize) {
		// If save fails, the writer is not opened and current keeps its previous value.
		int error = record.save();

		if (error == 0) {
			current = record;
			error = open(record.recordPath, bufferSize);
		}

		return error;
	}

	public synchronized int open(String filePath, int bufferSize) {
		// Resetting started makes each new file begin at a key video packet.
		started = false;

		writer = new ReaderWriter();
		handle = writer.writer_create(filePath, 0, bufferSize, 2000, 2000, 2);

		return handle == 0 ? 8192 : 0;
	}

	public long getTimestamp(byte streamID) {
		// streamID must be 1 to 3. The result is 0 before the first packet of that stream and
		// after stop.
		return timestamps[streamID - 1];
	}

	public boolean isOpen() {
		return handle != 0;
	}

	public synchronized void stop() {
		callback = null;
		ReaderWriter w = writer;
		if (w != null) {
			w.writer_close(handle);
			handle = 0;
			writer = null;

			if (current != null) {
				// The end time is written only when a writer was open.
				current.updateEndTime(System.currentTimeMillis());
			}
		}

		for (int i = 0; i < timestamps.length; i++) {
			timestamps[i] = 0;
		}

		// Callers that still hold the old reference keep a stopped recorder, while getInstance
		// creates a new one.
		instance = null;
	}
}
