/*
 * deliver() and nextEnvelope form a producer and consumer pair over an unbounded queue. In-process
 * code pushes envelopes, and nextEnvelope hands them out in arrival order.
 */
package io.pelvilin.equation.net;

import com.gluonhq.snl.Response;
import io.pelvilin.equation.NetworkMonitor;
import java.io.IOException;
import java.net.http.HttpRequest;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.whispersystems.signalservice.api.messages.SignalServiceEnvelope;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

// A NetworkAPI without sockets: up at once, its identified pipe delivers what the process hands to deliver(),
// and every service call fails.
public class FakeNetworkAPI extends NetworkAPI {

    private final BlockingQueue<SignalServiceEnvelope> incoming = new LinkedBlockingQueue<>();

    public FakeNetworkAPI(Optional<CredentialsProvider> credentialsProvider, NetworkConfiguration configuration, NetworkMonitor networkMonitor) {
        super(credentialsProvider, configuration, networkMonitor);
        // Reports the network as up straight away, as there is no connection to wait for.
        networkMonitor.reportStatus(true);
    }

    public void deliver(SignalServiceProtos.Envelope envelope) {
        // Wrapped together with the current time in milliseconds; add never blocks because the
        // queue has no bound.
        incoming.add(new SignalServiceEnvelope(envelope, System.currentTimeMillis()));
    }

    @Override
    protected SignalServiceEnvelope nextEnvelope(int wait) throws InterruptedException {
        // Waits up to wait seconds and returns null if nothing arrived in that time.
        return incoming.poll(wait, TimeUnit.SECONDS);
    }

    @Override
    protected Response execute(HttpRequest request, byte[] body) throws IOException {
        throw new IOException("fake");
    }
}
