/*
 * Supplies and takes back the frame buffers that Channel.writeFrame fills.
 */
package app.dispatch;

public interface DataHandler {
    ChannelBuffer allocate(Channel channel, ChannelBuffer buffer, int size) throws InterruptedException;

    void release(Channel channel, ChannelBuffer buffer);
}
