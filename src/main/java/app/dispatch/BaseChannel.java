/*
 * Base class for a channel driven by a selector, whose worker loops in run. On each pass it calls
 * selectNow, reads through readData when the key is readable, sends one queued BufferList when it
 * is writable, and sends nextBuffer when isStale reports the link idle. The thread field acts as
 * the run flag: stop clears it, interrupts the worker and joins it, then close empties the queue
 * and closes the transport and the selector. selectAndDispatch needs the selector that reopen
 * opens. Any result other than 0 or 2 ends the loop and is passed to the listener's onFinished.
 */
package app.dispatch;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.logging.Logger;
import util.CRSocket;

public abstract class BaseChannel implements Serializable, Runnable {
    protected volatile Thread thread;
    protected Logger logger;
    private Selector selector;
    protected CRSocket transport = null;
    /**
     * Holds at most 100 lists; when it is full, enqueue either blocks or returns false.
     */
    protected BlockingQueue sendQueue = new ArrayBlockingQueue<>(100);
    protected Receiver listener;
    /**
     * Set on every write that reaches the transport, whatever the write returns.
     */
    protected long lastActiveTime;
    protected ConnectArgs loginInfo;
    public Object attachment;
    public long sleepInterval = 100L;
    public long timeout = 10000L;

    /**
     * Writes the list's buffers in order and returns the first result other than 0 or 2. Otherwise
     * it returns 2, which is also the result for an empty list.
     */
    protected int sendBuffers(BufferList bufferList) {
        int flag = 8193;

        for (ByteBuffer o : (ArrayList<ByteBuffer>) bufferList.buffers) {
            flag = this.sendBuffer(o);
            if (flag != 0 && flag != 2) {
                return flag;
            }
        }

        return 2;
    }

    public int setLoginInfo(ConnectArgs args) {
        this.loginInfo = args;
        return 0;
    }

    /**
     * Returns 2 when the write reports a length of 0 or more; otherwise it returns 8193, including
     * when there is no transport. The field is read once into a local, so a close that nulls it
     * during the call cannot swap it midway.
     */
    protected int sendBuffer(ByteBuffer buffer) {
        int flag = 8193;
        CRSocket transport = this.transport;
        if (null != transport) {
            int len = transport.write(buffer);
            this.lastActiveTime = System.currentTimeMillis();
            if (len >= 0) {
                flag = 2;
            }
        }

        return flag;
    }

    public BaseChannel setListener(Receiver listener) {
        this.listener = listener;
        return this;
    }

    /**
     * thread is cleared before the interrupt so that run's loop condition fails, and join waits
     * for the worker to leave before close frees the transport. Clearing listener first keeps
     * onFinished from firing during shutdown. Calling this on the worker thread itself would make
     * join wait forever.
     */
    public void stop() {
        this.listener = null;
        if (this.thread != null) {
            Thread t = this.thread;
            this.thread = null;
            t.interrupt();

            try {
                t.join();
            } catch (InterruptedException ex) {
                // Restores the interrupt flag for the caller after an interrupted join; close
                // still runs.
                Thread.currentThread().interrupt();
                ex.printStackTrace();
            }
        }

        this.close();
    }

    public void setLimit(int limit) {
        CRSocket transport = this.transport;
        if (null != transport) {
            transport.setReceiveBufferSize(limit);
        }

    }

    /**
     * Refuses the list when the worker is not alive, so nothing is queued for a loop that will not
     * drain it. In non-blocking mode, a full queue gives false.
     */
    public boolean enqueue(BufferList buffer, boolean blocking) throws InterruptedException {
        boolean ok;
        if (this.isRunning()) {
            if (blocking) {
                this.sendQueue.put(buffer);
                ok = true;
            } else {
                ok = this.sendQueue.offer(buffer);
            }
        } else {
            ok = false;
        }

        return ok;
    }

    protected void close() {
        // Pending lists are discarded, not sent.
        this.sendQueue.clear();
        CRSocket so = this.transport;
        if (null != so) {
            // The field is nulled before closing, so sendBuffer and setLimit, which copy it first,
            // find it gone.
            this.transport = null;
            this.logger.info("before close ");
            so.close();
        }

        if (null != this.selector) {
            try {
                this.selector.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Makes one non-blocking pass and returns 0 when no key is ready, which makes run sleep. Each
     * ready key is handled in turn while thread stays set. A read result other than 0 or 2 returns
     * 8194 at once, a writable key sends at most one queued list, and a stale link gets
     * nextBuffer. The last code set is returned; selector failures give 8192.
     */
    public int selectAndDispatch() {
        int code = 0;

        try {
            if (this.selector.selectNow() > 0) {
                Iterator it = this.selector.selectedKeys().iterator();

                // The thread check runs for each key, so stop can end a pass between two keys.
                while (this.thread != null) {
                    if (!it.hasNext()) {
                        return code;
                    }

                    SelectionKey key = (SelectionKey) it.next();
                    // The selector never removes handled keys from the selected set itself;
                    // without this line the same key would come back on the next pass.
                    it.remove();
                    boolean canRead = false;
                    boolean canWrite = false;

                    try {
                        canRead = key.isReadable();
                        canWrite = key.isWritable();
                    } catch (CancelledKeyException ex) {
                        // A key cancelled by a concurrent close is treated as neither readable nor
                        // writable.
                        ex.printStackTrace();
                    }

                    if (canRead) {
                        code = this.readData();
                        if (code != 0 && code != 2) {
                            return 8194;
                        }
                    }

                    if (canWrite) {
                        // Only one list is sent per writable key, so a backlog is drained over
                        // several passes.
                        BufferList list = (BufferList) this.sendQueue.poll();
                        if (null != list) {
                            code = this.sendBuffers(list);
                        }
                    }

                    // send a keep-alive packet when nothing was sent for a while
                    if (this.isStale()) {
                        ByteBuffer sendBuffer = this.nextBuffer();
                        code = this.sendBuffer(sendBuffer);
                    }
                }

                return code;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            code = 8192;
        } catch (ClosedSelectorException ex) {
            ex.printStackTrace();
            code = 8192;
        }

        return code;
    }

    protected ByteBuffer nextBuffer() {
        return null;
    }

    /**
     * Closes any old selector, opens a new one and registers the current transport with it,
     * passing 5. Returns true only when a transport exists and registerSelector returns 0.
     */
    protected boolean reopen() {
        boolean ok = false;

        try {
            try {
                // Sets this process-wide property before the selector is opened; a failure to set
                // it is only logged.
                System.setProperty("java.net.preferIPv6Addresses", "false");
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (this.selector != null) {
                this.selector.close();
                this.selector = null;
            }

            this.selector = Selector.open();
            CRSocket transport = this.transport;
            if (transport != null && transport.registerSelector(this.selector, 5) == 0) {
                ok = true;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return ok;
    }

    protected abstract boolean isStale();

    protected abstract int readData();

    /**
     * A thread that has been assigned but not yet started, or that has finished, counts as not
     * running.
     */
    public boolean isRunning() {
        return this.thread != null && this.thread.isAlive();
    }

    /**
     * Status 0 means idle, so the worker sleeps for sleepInterval ms before polling again. Status
     * 2 loops at once. Any other status is final: the listener, if still set, gets onFinished with
     * that code and the loop ends.
     */
    public void run() {
        while (this.thread != null) {
            int status = this.selectAndDispatch();
            if (status == 0) {
                try {
                    Thread.sleep(this.sleepInterval);
                } catch (InterruptedException e) {
                    // An interrupt here, such as the one stop sends, is only logged; the loop then
                    // checks thread again, and stop has already cleared it.
                    e.printStackTrace();
                }
                continue;
            }

            if (status == 2) {
                continue;
            }

            Receiver listener = this.listener;
            if (listener != null) {
                listener.onFinished(this, status);
            }
            break;
        }

    }
}
