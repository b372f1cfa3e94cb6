/*
 * Encodes captured audio and sends each frame over the receiver's channel, rebasing timestamps
 * onto the session's Clock and numbering packets in order. The first frame that arrives while a
 * listener is set fixes baseTime as the frame timestamp minus the clock time; for example, 5000
 * and 1200 give 3800, so later frames carry clock time. Frames are dropped while there is no
 * receiver or channel. The bytes that are sent are also passed to the stream writer when one is
 * set.
 */
package com.selravia.mcu.render;

import android.codec.AudioRecorderThread;
import android.util.Log;

import app.device.StreamFetcher;
import app.dispatch.Channel;
import app.dispatch.EncodedFrame;
import app.dispatch.FrameCodec;
import app.dispatch.SendResult;
import recorder.StreamRecorder;

import java.nio.ByteBuffer;

class OaFramePump extends AudioRecorderThread {
    private long baseTime=0;
    final CallSession callSession;
    private int frameIndex;
    OaFramePump(CallSession callSession) {
        this.callSession=callSession;
    }

    @Override
    protected void onEncodedFrame(EncodedFrame frame) {
        CallSession callSession=this.callSession;
        // Zero means the offset is unset, so it is computed again on each frame until a listener
        // is present.
        if(baseTime==0) {
            // offset between the frame timestamps and the listener's clock
            Clock listener=callSession.listener;
            if(listener!=null) {
                long clockTime=listener.getTime();
                baseTime=(frame.timestamp-clockTime);
            }
        }
        StreamFetcher receiver=callSession.receiveThread;
        if(receiver!=null) {
            Channel channel=receiver.getChannel();
            if(channel!=null) {
                frame.timestamp-=baseTime;
                frame.packetIndex=frameIndex++;
                try {
                    SendResult sent = FrameCodec.sendFrame(frame,channel,true);
                    StreamRecorder writer = callSession.streamWriter;
                    if(writer!=null) {
                        ByteBuffer array = sent.buffer;
                        // The recorder gets the sent buffer from array offset 8, which skips the
                        // 8-byte frame header.
                        int errorCode = writer.pump((byte) 3, array.array(), 8, array.remaining() - 8);
                        if(errorCode!=0) {
                            Log.w("OAManager","pumpFrame(OA) unsuccessful, errorCode = " + errorCode);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
