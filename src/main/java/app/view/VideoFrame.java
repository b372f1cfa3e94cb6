/*
 * Holds a reusable frame buffer passed from PlaybackController through a FrameSink. data holds the
 * bytes that were read, offset and length mark the live range, and firstFrame marks the first
 * frame after a seek. Frames sort by timestamp.
 */
package app.view;

import app.dispatch.EncodedFrame;

public class VideoFrame extends EncodedFrame implements Comparable {
    public boolean firstFrame = false;

    final PlaybackController owner;

    public VideoFrame(PlaybackController owner, int size) {
        super();

        this.owner = owner;

        this.data = new byte[size];
        this.offset = 0;
        this.length = size;
    }

    public int compareByTime(VideoFrame frame) {
        // The difference is cast to int, so gaps beyond the int range wrap around.
        return (int) (this.timestamp - frame.timestamp);
    }

    /**
     * Doubles capacity and drops the old bytes, so the read must be repeated; for example, 1024
     * becomes 2048.
     */
    public void grow() {
        int capacity = this.length * 2;

        this.data = new byte[capacity];
        this.length = capacity;
    }

    @Override
    public int compareTo(Object o) {
        return compareByTime((VideoFrame) o);
    }

    @Override
    public String toString() {
        return "AVIFrame [" + firstFrame + ", " + timestamp
                + ", " + streamType + "]";
    }
}
