/*
 * Pairs a Channel with a heap ByteBuffer of 1400 bytes, or of the given size.
 */
package app.dispatch;

import java.nio.ByteBuffer;

public class ChannelBuffer {
    public ByteBuffer buffer;
    final Channel owner;

    public ChannelBuffer(Channel dc) {
        this(dc, 1400);
    }

    public ChannelBuffer(Channel dc, int size) {
        this.owner = dc;
        this.buffer = ByteBuffer.allocate(size);
    }
}
