/*
 * Reads and checks the 8-byte frame header: version, type, 16-bit payload length, a reserved byte,
 * the ack flag and another reserved byte.
 */
package datachannel;

import java.nio.ByteBuffer;
import java.util.logging.Logger;

public class PackHeader {

    Logger logger = Logger.getLogger("PackDataHead");

    byte version = 0;
    byte type = 0;
    int dataLen = 0;
    byte reserved1 = 0;
    byte ackFlag = 0;
    byte reserved2 = 0;

    /**
     * Returns -2200 when fewer than 8 bytes remain; otherwise fills head and restores the
     * position, so the caller can read the header again.
     */
    public static int parse(ByteBuffer src, PackHeader head) {
        if (src.remaining() < 8)
            return -2200;

        int p = src.position();
        head.version = src.get();
        head.type = src.get();
        // The mask keeps the length unsigned: bytes 0xFF 0xFF give 65535, not -1.
        head.dataLen = src.getShort() & 0xFFFF;
        head.reserved1 = src.get();
        head.ackFlag = src.get();
        head.reserved2 = src.get();

        src.position(p);

        return 0;
    }

    public boolean isValid() {
        if ((this.version != 3) || (this.dataLen > 1392)) {
            this.logger.warning("Ver : " + this.version + ", dataLen: " + this.dataLen);
            if ((this.version != 3) || (this.dataLen > 1392))
                return false;
        }
        return true;
    }

    public boolean hasAckFlag() {
        return this.ackFlag == 1;
    }
}
