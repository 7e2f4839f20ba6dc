// Stands in for Gluon's com.gluonhq.snl.NetworkClient: a message pipe that delivers incoming envelopes one by one.
package com.gluonhq.snl;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import org.whispersystems.signalservice.api.messages.SignalServiceEnvelope;

public class NetworkClient {

    private static final Logger LOG = Logger.getLogger(NetworkClient.class.getName());
    static final int MAX_WAIT_SECONDS = 10;

    public enum WsStatus { CONNECTED, HALT }

    /** Fetches the next envelope, waiting at most the given seconds, and acknowledges it; null when none came. */
    @FunctionalInterface
    public interface Source {
        SignalServiceEnvelope next(int waitSeconds) throws IOException, InterruptedException;
    }

    private final Source source;
    private volatile WsStatus status = WsStatus.CONNECTED;
    private Thread reader;

    public NetworkClient(Source source) {
        this.source = source;
    }

    /** A pipe fed in-process: it delivers what is put in the queue. */
    public NetworkClient(BlockingQueue<SignalServiceEnvelope> queue) {
        this((Source) wait -> queue.poll(wait, TimeUnit.SECONDS));
    }

    /** A pipe that never delivers anything. */
    public NetworkClient() {
        this(new LinkedBlockingQueue<>());
    }

    public SignalServiceEnvelope read(int timeout, TimeUnit unit) throws IOException {
        int wait = (int) Math.max(1, Math.min(MAX_WAIT_SECONDS, unit.toSeconds(timeout)));
        synchronized (this) {
            checkOpen();
            reader = Thread.currentThread();
        }
        try {
            return source.next(wait);
        } catch (InterruptedException ex) {
            checkOpen();
            throw new IOException("Interrupted while reading", ex);
        } finally {
            synchronized (this) {
                reader = null;
                Thread.interrupted();
            }
        }
    }

    private void checkOpen() throws IOException {
        if (status == WsStatus.HALT) {
            throw new IOException("NetworkClient halted");
        }
    }

    public void halt() {
        LOG.info("Halt " + this);
        synchronized (this) {
            status = WsStatus.HALT;
            if (reader != null) {
                reader.interrupt();
            }
        }
    }

    public WsStatus getWsStatus() {
        return status;
    }
}
