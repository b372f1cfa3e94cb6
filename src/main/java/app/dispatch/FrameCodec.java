/*
 * Builds and parses the packet format shared with Channel. An outgoing frame becomes one
 * little-endian buffer with an 8-byte control header and a 12-byte time header ahead of its data.
 * That buffer is then cut into packets, each with its own 8-byte header. Channel reads those
 * headers through the small accessors, and joinPackets rejoins queued packets into one payload.
 */
package app.dispatch;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.Queue;

public class FrameCodec {
    /**
     * Status 0 means the channel accepted the packets and 1 that it didn't; the whole packet
     * buffer comes back at position 0 with its full limit.
     */
    public static SendResult sendFrame(EncodedFrame frame, Channel channel, boolean blocking) throws InterruptedException {
        ByteBuffer allBuffer = buildPacket(frame);
        Queue queue = splitPackets(allBuffer, frame.keyFrameFlag);
        BufferList list = new BufferList();
        list.buffers.addAll(queue);
        byte flag = (byte) (channel.enqueue(list, blocking) ? 0 : 1);
        ((Buffer) allBuffer).clear();
        return new SendResult(flag, allBuffer);
    }

    public static ByteBuffer buildPacket(EncodedFrame frame) {
        // Capacity is the data length plus 20 header bytes, e.g. 1000 data bytes give 1020.
        ByteBuffer allBuffer = ByteBuffer.allocate(frame.length + 8 + 12);
        allBuffer.order(ByteOrder.LITTLE_ENDIAN);
        writeControlHeader(allBuffer, frame.type, frame.packetIndex);
        writeTimeHeader(allBuffer, frame.timestamp, frame.keyFrameFlag);
        allBuffer.put(frame.data, frame.offset, frame.length);
        ((Buffer) allBuffer).clear();
        return allBuffer;
    }

    /**
     * Sums the header lengths to size the result, then drains the queue, copying each payload from
     * behind its 8-byte header. The result starts at position 8, past the control header that
     * buildPacket put at the front of the frame.
     */
    public static ByteBuffer joinPackets(Queue packets) {
        int size = 0;

        for (ByteBuffer vo : (Queue<ByteBuffer>) packets) {
            size += getLength(vo);
        }

        ByteBuffer allBuffer = ByteBuffer.allocate(size);

        while (!packets.isEmpty()) {
            ByteBuffer vo = (ByteBuffer) packets.poll();
            if (vo.limit() < 8) {
                throw new RuntimeException("DCAssist: " + vo.array());
            }

            ((Buffer) vo).position(8);
            allBuffer.put(vo);
        }

        ((Buffer) allBuffer).flip();
        ((Buffer) allBuffer).position(8);
        return allBuffer;
    }

    // splits the buffer into packets of at most 1400 bytes, each with an 8-byte header
    public static Queue splitPackets(ByteBuffer buffer, byte keyFrmFlg) {
        Queue result = new LinkedList();
        boolean isFirst = true;
        boolean isEmpty = buffer.remaining() == 0;

        while (true) {
            int remain = buffer.remaining();
            if (remain <= 0 && !isEmpty) {
                return result;
            }

            // Each payload is at most 1392 bytes; e.g. 3000 bytes give packets of 1400, 1400 and
            // 224 bytes, with the end flag only on the last. An empty buffer still yields one
            // 8-byte packet flagged as both start and end.
            int pktSize = remain > 1392 ? 1400 : remain + 8;
            ByteBuffer frmBuff = ByteBuffer.allocate(pktSize);
            // Header layout: marker 3, command 0, payload length as a default-order short, start
            // flag, end flag, key-frame flag, padding.
            frmBuff.put((byte) 3);
            frmBuff.put((byte) 0);
            frmBuff.putShort((short) (pktSize - 8));
            frmBuff.put((byte) (isFirst ? 1 : 0));
            frmBuff.put((byte) (remain <= 1392 ? 1 : 0));
            frmBuff.put(keyFrmFlg);
            frmBuff.put((byte) 0);
            int lim = buffer.limit();
            ((Buffer) buffer).limit(buffer.position() + pktSize - 8);
            frmBuff.put(buffer);
            ((Buffer) buffer).limit(lim);
            ((Buffer) frmBuff).flip();
            result.offer(frmBuff);
            isFirst = false;
            isEmpty = false;
        }
    }

    /**
     * Clears first so the header lands at offset 0. packetIndex is truncated to 16 bits and is
     * what Channel.writeFrame reads back as the frame index; the type sits at offset 4.
     */
    private static void writeControlHeader(ByteBuffer buffer, byte type, int packetIndex) {
        ((Buffer) buffer).clear();
        buffer.put((byte) 0);
        buffer.put((byte) -1);
        buffer.putShort((short) packetIndex);
        buffer.put(type);
        buffer.put((byte) 0);
        buffer.putShort((short) 0);
    }

    private static void writeTimeHeader(ByteBuffer buffer, long time, byte keyFrmFlg) {
        // Fills offsets 8 to 19: the current time in seconds, the low 32 bits of the frame
        // timestamp, the key-frame flag and padding.
        buffer.putInt((int) (System.currentTimeMillis() / 1000L));
        buffer.putInt((int) time);
        buffer.put(keyFrmFlg);
        buffer.put((byte) 0);
        buffer.putShort((short) 0);
    }

    public static boolean isValidPacket(ByteBuffer buffer) {
        // A packet is valid when its first byte is 3 and its length field, read as a signed short,
        // isn't negative.
        return null != buffer && buffer.get(0) == 3 && getLength(buffer) >= 0;
    }

    public static int getCommand(ByteBuffer buffer) {
        return buffer.get(1);
    }

    public static int getLength(ByteBuffer buffer) {
        // Reads a signed short at offset 2 in the buffer's own byte order.
        return buffer.getShort(2);
    }

    public static boolean isStart(ByteBuffer buffer) {
        return buffer.get(4) == 1;
    }

    public static boolean isEnd(ByteBuffer buffer) {
        return buffer.get(5) == 1;
    }
}
