package io.pelvilin.equation.net;

import com.gluonhq.snl.NetworkClient;
import com.gluonhq.snl.Response;
import io.pelvilin.equation.NetworkMonitor;
import java.io.IOException;
import java.net.http.HttpRequest;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;
import org.whispersystems.signalservice.api.messages.SignalServiceEnvelope;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

/**
 * A NetworkAPI without sockets: the network is up at once, its identified pipe delivers what the process hands to
 * {@link #deliver}, and every service call fails.
 */
public class FakeNetworkAPI extends NetworkAPI {

    private static final Logger LOG = Logger.getLogger(FakeNetworkAPI.class.getName());

    private final BlockingQueue<SignalServiceEnvelope> incoming = new LinkedBlockingQueue<>();
    private NetworkClient identified;
    private NetworkClient unidentified;
    private NetworkClient storage;

    public FakeNetworkAPI(Optional<CredentialsProvider> credentialsProvider, NetworkConfiguration configuration, NetworkMonitor networkMonitor) {
        super(credentialsProvider, configuration, networkMonitor, false);
        networkMonitor.reportStatus(true);
    }

    public void deliver(SignalServiceProtos.Envelope envelope) {
        LOG.info("Deliver envelope from " + envelope.getSourceServiceId());
        incoming.add(new SignalServiceEnvelope(envelope, System.currentTimeMillis()));
    }

    @Override
    public synchronized NetworkClient getIdentifiedClient() {
        if (identified == null || identified.getWsStatus() == NetworkClient.WsStatus.HALT) {
            identified = new NetworkClient(incoming);
        }
        return identified;
    }

    @Override
    public synchronized NetworkClient getUnidentifiedClient() {
        if (unidentified == null || unidentified.getWsStatus() == NetworkClient.WsStatus.HALT) {
            unidentified = new NetworkClient();
        }
        return unidentified;
    }

    @Override
    public synchronized NetworkClient getStorageClient() {
        if (storage == null || storage.getWsStatus() == NetworkClient.WsStatus.HALT) {
            storage = new NetworkClient();
        }
        return storage;
    }

    @Override
    protected Response execute(HttpRequest request) throws IOException {
        throw new IOException("fake");
    }
}
