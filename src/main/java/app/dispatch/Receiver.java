/*
 * Callbacks a channel uses to report connection status and received data.
 */
package app.dispatch;

import java.nio.ByteBuffer;

public interface Receiver {
    /**
     * Channel.run retries a failed connect only when this returns 1.
     */
    int onStatus(BaseChannel channel, int status);

    int onData(BaseChannel channel, ByteBuffer data);

    void onFinished(BaseChannel channel, int status);
}
