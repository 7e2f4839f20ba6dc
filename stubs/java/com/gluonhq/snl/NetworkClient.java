// Stands in for Gluon's com.gluonhq.snl.NetworkClient: a message pipe that delivers incoming envelopes one by one.
package com.gluonhq.snl;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import org.whispersystems.signalservice.api.messages.SignalServiceEnvelope;

public class NetworkClient {

    public enum WsStatus { CONNECTED, HALT }

    // Fetches and acknowledges the next envelope, waiting at most the given seconds; null when none came.
    public interface Source {
        SignalServiceEnvelope next(int waitSeconds) throws IOException, InterruptedException;
    }

    private final Source source;
    private volatile WsStatus status = WsStatus.CONNECTED;
    private Thread reader;
    private boolean drained; // the backlog is read at once, then each read long-polls

    public NetworkClient(Source source) {
        this.source = source;
    }

    public NetworkClient() {
        this(wait -> {
            Thread.sleep(wait * 1000L);
            return null;
        });
    }

    public SignalServiceEnvelope read(int timeout, TimeUnit unit) throws IOException {
        synchronized (this) {
            if (status == WsStatus.HALT) {
                throw new IOException("halted");
            }
            reader = Thread.currentThread();
        }
        try {
            SignalServiceEnvelope e = source.next(drained ? (int) Math.max(1, Math.min(10, unit.toSeconds(timeout))) : 0);
            drained |= e == null;
            return e;
        } catch (InterruptedException ex) {
            throw new IOException(ex);
        } finally {
            synchronized (this) {
                reader = null;
                Thread.interrupted();
            }
        }
    }

    public synchronized void halt() {
        status = WsStatus.HALT;
        if (reader != null) {
            reader.interrupt();
        }
    }

    public WsStatus getWsStatus() {
        return status;
    }
}
