package app.dispatch;

import java.nio.ByteBuffer;

public interface Receiver {
    int onStatus(FrameInfo channel, int status);

    int onData(FrameInfo channel, ByteBuffer data);

    void onFinished(FrameInfo channel, int status);
}
