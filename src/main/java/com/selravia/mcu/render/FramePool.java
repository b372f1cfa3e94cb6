/*
 * Supplies receive buffers to the stream fetcher and hands each filled buffer to the view's
 * decoder. allocate first reuses a frame recycled into the view's frameQueue. Otherwise it
 * allocates a new buffer, unless the process's Dalvik PSS exceeds memoryLimit while the decoder
 * still has queued frames; in that case it blocks until a frame is recycled. release passes each
 * filled buffer to VideoDecodeShell.handleFrame.
 */
package com.selravia.mcu.render;

import android.annotation.TargetApi;
import android.os.Debug;
import android.os.Process;
import android.util.Log;

import app.device.FetchCallback;
import app.device.StreamFetcher;
import app.dispatch.ChannelBuffer;
import app.dispatch.Channel;
import app.dispatch.EncodedFrame;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.Queue;

class FramePool extends FetchCallback {
	final RealtimeRenderView view;
	final int memoryLimit;

	FramePool(RealtimeRenderView view, StreamFetcher parent) {
		super(parent);
		this.view = view;
		// getMemoryClass is in megabytes and dalvikPss is in kilobytes, so the limit is about 80%
		// of the class: 64 MB gives 64*820 = 52480 kB.
		memoryLimit = view.mActivityManager.getMemoryClass()* 820;
	}

	private ChannelBuffer ensureBuffer(Channel channel, ChannelBuffer buf2, int size) {
		// When a partly filled buffer is passed in, its remaining bytes are copied into the new
		// buffer of the requested size, so data already received is kept.
		if (buf2 == null) {
			buf2 = new ChannelBuffer(Objects.requireNonNull(channel), size);
		} else {
			ByteBuffer source = buf2.buffer;
			ByteBuffer buffer = ByteBuffer.allocate(size);
			buffer.put(source);
			buf2.buffer = buffer;
		}
		return buf2;
	}

	// receive thread. get cached frames from concurrent queue
	@TargetApi(value = 16)
	@Override
	public ChannelBuffer allocate(Channel channel, ChannelBuffer buf2, int size) throws InterruptedException {
		EncodedFrame frame = (EncodedFrame) this.view.frameQueue.poll();
		if (frame == null) {
			Queue queue;
			boolean queueEmpty;
			int pid;
			VideoDecodeShell videoDecodeShell;
			videoDecodeShell = this.view.decoder;
			if (videoDecodeShell == null) {
				return null;
			}
			queue = videoDecodeShell.frameQueue;
			if (queue != null) {
				queueEmpty = queue.isEmpty();
			} else {
				queueEmpty = videoDecodeShell.isQueueEmpty();
			}
			pid = Process.myPid();
			Debug.MemoryInfo memoryInfo = this.view.mActivityManager.getProcessMemoryInfo(new int[]{pid})[0];
			if (queue != null) {
				int recycled = this.view.frameQueue.size();
				Object objects[] = new Object[2];
				objects[0] = memoryInfo.dalvikPss;
				objects[1] = queue.size()+recycled;
				Log.e("RealtimeRenderView", String.format("mRecycledFrame, pss:%d, size :%d",objects));	
			}
			// A new buffer is allowed under the memory limit, or when the decoder queue is empty,
			// because then no queued frame is waiting to be decoded and returned to frameQueue to
			// end a wait.
			if ((memoryInfo.dalvikPss <= this.memoryLimit) || queueEmpty) {
				boolean replaced;
				if (buf2 != null) {
					replaced = true;
				} else {
					replaced = false;
				}
				ChannelBuffer result = ensureBuffer(channel, buf2, size);
				if(replaced) {
					Runtime.getRuntime().gc();
				}
				return result;
			}
			if(this.view.frameQueue.isEmpty()) {
				Log.e("View", "receive thread will block here due to insufficient memory!");
			}
			
			// Blocks the receive thread until a decoded frame is recycled into frameQueue.
			frame = (EncodedFrame) this.view.frameQueue.take();
		}
		// A recycled frame that has no data or is smaller than size is dropped, and a fresh buffer
		// is allocated instead.
		if ((frame.data == null) || (frame.data.length < size)) {
			boolean replaced;
			if (buf2 == null) {
				replaced = false;
			} else {
				replaced = true;
			}
			ChannelBuffer result = ensureBuffer(channel, buf2, size);
			if(replaced) {
				Runtime.getRuntime().gc();
			}
			return result;
		}
		// there is enough space to accommodate the frame content
		// we should try to reuse it firstly
		if (buf2 == null) {
			// The recycled frame's byte array is reused as backing storage, which avoids a new
			// allocation.
			buf2 = new ChannelBuffer(Objects.requireNonNull(channel), 0);
			buf2.buffer = ByteBuffer.wrap(frame.data);
		} else {
			// Bytes already received are copied to the start of the reused array.
			ByteBuffer source = buf2.buffer;
			ByteBuffer buffer = ByteBuffer.wrap(frame.data);
			buffer.put(source);
			buf2.buffer = buffer;
		}
		return buf2;
	}

	@Override
	public void release(Channel channel, ChannelBuffer frameBuffer) {
		super.release(channel, frameBuffer);
		if (frameBuffer == null) {
			// A null buffer only sets the view's hwDecodeDisabled flag, and nothing is decoded.
			this.view.hwDecodeDisabled = true;
			return;
		}
		VideoDecodeShell videoDecodeShell = this.view.decoder;
		if (videoDecodeShell == null) {
			return;
		}
		try {
			videoDecodeShell.handleFrame(frameBuffer);
		} catch (InterruptedException e) {
			e.printStackTrace();
			Thread.currentThread().interrupt();
		}
	}
}
