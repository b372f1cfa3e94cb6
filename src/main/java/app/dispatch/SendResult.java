/*
 * Pairs sendFrame's enqueue status, 0 accepted or 1 refused, with the packet buffer.
 */
package app.dispatch;

import java.nio.ByteBuffer;

public class SendResult {
    public byte status;
    public ByteBuffer buffer;

    SendResult(byte status, ByteBuffer buffer) {
        this.status = status;
        this.buffer = buffer;
    }
}
