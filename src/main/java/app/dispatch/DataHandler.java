package app.dispatch;

public interface DataHandler {
    Buffer2 allocate(Channel channel, Buffer2 buffer, int size) throws InterruptedException;

    void release(Channel channel, Buffer2 buffer);
}
