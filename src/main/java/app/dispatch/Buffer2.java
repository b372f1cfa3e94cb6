package app.dispatch;

import java.nio.ByteBuffer;

public class Buffer2 {
    public ByteBuffer buffer;
    final Channel owner;

    public Buffer2(Channel dc) {
        this(dc, 1400);
    }

    public Buffer2(Channel dc, int size) {
        this.owner = dc;
        this.buffer = ByteBuffer.allocate(size);
    }
}
