/*
 * Decodes one device stream's frames for a RealtimeRenderView. handleFrame parses each received
 * buffer. A video frame updates the view's size and latest timestamp, waits for a first key frame,
 * and may produce a pending JPEG snapshot. It is then recorded and goes either to an 80-slot queue
 * drained by run or to the base decoder through pushData. An audio frame is played and recorded.
 * start launches the fetcher after the decoder thread, and stop shuts both down and resets the
 * key-frame state.
 */
package com.selravia.mcu.render;

import android.codec.AudioPlayer;
import android.codec.BacklogPolicy;
import android.codec.DecodeListener;
import android.codec.VideoDecodeThread;
import android.graphics.Bitmap;
import android.os.Process;
import android.util.Log;

import app.device.StreamFetcher;
import libs.VideoDecoder;
import app.dispatch.ChannelBuffer;
import app.dispatch.EncodedFrame;
import recorder.StreamRecorder;
import app.view.SnapshotCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

class VideoDecodeShell extends VideoDecodeThread {
	final RealtimeRenderView view;
	/**
	 * Non-null only when hardware decoding is usable; null selects the base decoder path in
	 * handleFrame and run.
	 */
	BlockingQueue frameQueue;
	StreamFetcher fetcher;
	private StreamRecorder streamWriter;
	// status of the decoder: 0 before any video frame, 1 while waiting for a key frame, 2 after a key frame arrived
	private volatile byte state = 0;
	private int[] outputSize = new int[2];

	public VideoDecodeShell(RealtimeRenderView view,int mediaType, int streamType) {
		super(mediaType, streamType);
		frameQueue = null;
		this.view=view;
		if (view.canUseHwDecode()) {
			// The capacity of 80 makes put in handleFrame block the receive thread when the render
			// loop falls behind.
			frameQueue = new LinkedBlockingQueue(80);
		}
	}

	/**
	 * The offset and length cover the whole frame including its 8-byte header. A nonzero recorder
	 * result is logged and passed to the view's recordCallback.
	 */
	private void pumpStreamWriter(int mediaType,byte[] data, int offset, int lenUntruncated) {
		StreamRecorder streamWriter = this.streamWriter;
		if(streamWriter!=null) {
			// skip the 8-byte frame header
			int err=streamWriter.pump((byte)mediaType, data, offset+8, lenUntruncated-8);
			if (err != 0) {
				Log.i("VideoDecodeShell", "return pumpframe=" + err);
				ErrorListener errorListener=view.recordCallback;
				if(errorListener!=null)errorListener.onError(err);
			}
		}
	}

	@Override
	public int start() {
		int rc = super.start();

		// The fetcher starts only when the decoder thread started successfully, so no frames are
		// fetched without a consumer.
		if (rc == 0) {
			if (fetcher != null) {
				fetcher.start();
			}
			Thread.yield();
		}
		return rc;
	}

	@Override
	public int pushData(Object stamp, int type, long timestamp, byte[] data, int offset, int length) {
		return super.pushData(stamp, type, timestamp, data, offset, length);
	}

	public void handleFrame(ChannelBuffer frame) throws InterruptedException {
		ByteBuffer bufferWrapper = frame.buffer;
		int position = bufferWrapper.position();
		// Header fields are read relative to the buffer position: byte +4 is the media type, and
		// for video, in little-endian order, the timestamp is at +12, the key flag at +16, and the
		// width and height at +20 and +22.
		byte mediaType = bufferWrapper.get(position + 4);
		if (mediaType == 1) { // video frame
			bufferWrapper.order(ByteOrder.LITTLE_ENDIAN);
			long latestTimestamp = bufferWrapper.getInt(position + 12);
			// A latestTimestamp of -1 marks the view's first video frame, whose size is applied on
			// the view thread.
			if (this.view.latestTimestamp == -1) {
				short videoWidth=bufferWrapper.getShort(position+20);
				short videoHeight=bufferWrapper.getShort(position+22);
				this.view.post(new SizeChangeTask(this, videoWidth, videoHeight));
			}
			// the timestamp is an unsigned 32-bit value
			if(latestTimestamp<0) {
				// For example, a header value of 0xFFFFFFFF reads as -1, and adding 2^32 gives
				// 4294967295.
				latestTimestamp=latestTimestamp+4294967296L;
			}
			this.view.latestTimestamp=latestTimestamp;
			byte keyFrameIndicator=bufferWrapper.get(position+16);
			// Once a key frame has been seen, every frame is decoded, and a pending snapshot is
			// taken only from a later key frame.
			if (state == 2) {
				File snapshotFile=view.pendingFile;
				if (keyFrameIndicator==1) {
					if(snapshotFile!=null) {
						// a pending snapshot is taken from this key frame
						view.pendingFile=null;
						EncodedFrame encodedFrame;
						if (decoder instanceof VideoDecoder) {
							encodedFrame = view.parseFrameRaw(frame);
						} else {
							encodedFrame = view.parseFrame(frame);
						}
						String filePath=null;
						// RGB_565 uses two bytes per pixel, so 640x480 needs 614400 bytes; the
						// bitmap takes its dimensions from outputSize.
						byte[] argbBuffer=new byte[encodedFrame.width*encodedFrame.height*2];
						if(0==decoder.decodeFrame(encodedFrame, argbBuffer, outputSize)) {
							@SuppressWarnings("ConstantConditions")
							Bitmap bitmap = Bitmap.createBitmap(outputSize[0], outputSize[1], Bitmap.Config.RGB_565);
							if(bitmap!=null) {
								bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(argbBuffer));
								try {
									FileOutputStream fileStream=new FileOutputStream(snapshotFile);
									boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileStream);
									bitmap.recycle();
									fileStream.close();
									// A failed compression or a write error leaves filePath null,
									// so nothing is exported and the callback receives null.
									if(!compressed) {
										snapshotFile=null;
									}else{
										filePath=snapshotFile.getPath();
									}
								} catch (FileNotFoundException e) {
									e.printStackTrace();
									filePath=null;
								} catch (IOException e) {
									e.printStackTrace();
									filePath=null;
								}
								Runtime.getRuntime().gc();
							}
						}
						if(filePath!=null) {
							view.exportSnapshot(snapshotFile);
						}
						// The callback is cleared before it runs so that it fires once per
						// request, including when decoding failed.
						SnapshotCallback callback=view.pictureCallback;
						if(callback!=null) {
							view.pictureCallback=null;
							callback.onSaved(filePath);
						}
					}
					
				}
			} else {
				// Before the first key frame, frames are parsed only; they are neither decoded nor
				// recorded.
				if (keyFrameIndicator != 1) {
					// no key frame yet
					if (state == 0) {
						state = 1;
					}
					view.parseFrame(frame);
					return;
				}
				state = 2; 
				// The first key frame starts the hardware decoder and then falls through to be
				// queued like any other frame.
				if (view.canUseHwDecode()) {
					EncodedFrame pendingFrame=view.parseFrame(frame);
					view.start(pendingFrame);
				}
			}
			// These values span the whole frame including its header; pumpStreamWriter skips the
			// header itself, and pushData receives the full range.
			int headerLen=bufferWrapper.position();
			int payloadLen=bufferWrapper.remaining();
			byte[] data=bufferWrapper.array();
			pumpStreamWriter(mediaType,data,headerLen,payloadLen);
			BlockingQueue queue = this.frameQueue;
			if (queue !=null) {
				// When the queue is full, put blocks until run takes a frame.
				if(queue.remainingCapacity()==0) {
					Log.e("View", "receive thread will block here due to full cache");
				}
				queue.put(this.view.parseFrame(frame));
			} else {
				pushData(this, 1, this.view.latestTimestamp, data, headerLen, payloadLen);
			}
		} else if (mediaType == 2) {
			byte[] array2 = bufferWrapper.array();
			int head=bufferWrapper.position();
			int len=bufferWrapper.remaining();
			// Playback skips the 8-byte header. pumpStreamWriter skips it itself, so it gets the
			// untruncated range.
			int headTruncated=head+8;
			int lenTruncated=len-8;
			AudioPlayer audioPlayer=view.audioPlayer;
			// Audio is played only while it is enabled, but it is recorded either way.
			if ((this.view.audioEnabled) && (audioPlayer != null)) {
				audioPlayer.play(array2, headTruncated, lenTruncated);
			}
			pumpStreamWriter(mediaType,array2,head,len);
		}
	}

	public void setFetcher(StreamFetcher fetcher) {
		this.fetcher = fetcher;
	}

	public void setStreamWriter(StreamRecorder writer) {
		this.streamWriter = writer;
	}

	@Override
	public void stop() {
		// The fetcher is shut down first so that no new frames arrive while the decoder stops and
		// the queue is cleared.
		StreamFetcher fetcher = this.fetcher;
		if (fetcher != null) {
			this.fetcher = null;
			fetcher.shutdown();
		}
		super.stop();
		BlockingQueue queue = this.frameQueue;
		if (queue != null) {
			this.frameQueue = null;
			queue.clear();
		}
		// Resetting the state makes the next start wait for a key frame again.
		this.state = 0;
	}
	
	@Override
	public void run() {
		BlockingQueue queue = frameQueue;
		if (queue != null) {
			Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
			while (this.thread != null) {
				EncodedFrame frame;
				try {
					// just handle video frames
					if (queue.isEmpty()) {
						Log.e("View", "render thread will block here due to no available frame!");
					}
					frame = (EncodedFrame) queue.take();
					BacklogPolicy policy = backlogPolicy;
					// The lag passed in is the latest received timestamp minus this frame's
					// timestamp; for example, 5000 - 4800 = 200.
					view.decodeFrame(frame,view.latestTimestamp-frame.timestamp,delayMs);
					DecodeListener listener = this.decodeListener;
					if (listener != null) {
						listener.onFrameDecoded(0,frame);
					}
					if(policy!=null) {
						// The policy is checked with sleepTime 0 after each frame, which is what
						// lets ThrottleCallback report readiness on this path.
						policy.evaluateBacklog(this, 0);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					Thread.currentThread().interrupt();
				}
				
			}
			
			return;
		} else {
			Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
			// Without a queue, the base class's decode loop handles frames pushed through
			// pushData.
			super.run();
		}
	}
}
