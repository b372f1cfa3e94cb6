/*
 * Holds one encoded media frame as a slice of a byte array plus its metadata.
 * FrameCodec.buildPacket writes type, packetIndex, timestamp and keyFrameFlag into its headers,
 * then copies length bytes of data starting at offset.
 */
package app.dispatch;

import java.io.Serializable;

public class EncodedFrame implements Serializable {
    public int seqNo;
    public int idx;
    public byte type;
    public int packetIndex;
    public long timestamp;
    public byte keyFrameFlag;
    public byte[] data;
    public int offset;
    public int length;
    public byte extra;
    /**
     * Marked transient, so serialization leaves it out.
     */
    public transient Object context;
    public int width;
    public int height;
    public byte streamType;

    public EncodedFrame() {
    }

    /**
     * Stamps the current time; the six-argument form then overwrites it with endOffsetTime.
     */
    public EncodedFrame(byte type, byte[] data, int start, int len, byte keyFrmFlg) {
        this(data, start, len);
        this.type = type;
        this.keyFrameFlag = keyFrmFlg;
        this.timestamp = System.currentTimeMillis();
    }

    public EncodedFrame(byte type, byte[] data, int start, int len, byte keyFrmFlg, long endOffsetTime) {
        this(type, data, start, len, keyFrmFlg);
        this.timestamp = endOffsetTime;
    }

    public EncodedFrame(byte[] data, int offset, int length) {
        // Keeps a reference to the caller's array rather than a copy.
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    public boolean isKeyFrame() {
        // Only a flag of exactly 1 counts as a key frame.
        return 1 == this.keyFrameFlag;
    }

    public String toString() {
        return "Frame [offset=" + this.offset + ", length=" + this.length + ", keyFrmFlg=" + this.keyFrameFlag + ", type=" + this.type + "]";
    }
}
