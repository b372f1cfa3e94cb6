/*
 * Holds the raw list of packet buffers that FrameCodec.sendFrame passes to a channel's enqueue.
 */
package app.dispatch;

import java.util.ArrayList;

class BufferList {
    ArrayList buffers = new ArrayList();

    BufferList() {
    }
}
