package io.pelvilin.equation.groups;

import io.pelvilin.equation.net.NetworkConfiguration;
import org.signal.libsignal.zkgroup.ServerPublicParams;
import org.signal.libsignal.zkgroup.auth.ClientZkAuthOperations;

/**
 * The zkgroup operations a client needs, bound to the service's public params.
 */
public final class ClientZkOperations {

    private final ServerPublicParams serverPublicParams;
    private final ClientZkAuthOperations authOperations;

    public ClientZkOperations(ServerPublicParams serverPublicParams) {
        this.serverPublicParams = serverPublicParams;
        this.authOperations = new ClientZkAuthOperations(serverPublicParams);
    }

    public static ClientZkOperations create(NetworkConfiguration networkConfiguration) {
        return new ClientZkOperations(networkConfiguration.getZkGroupServerPublicParams());
    }

    public ServerPublicParams getServerPublicParams() {
        return serverPublicParams;
    }

    public ClientZkAuthOperations getAuthOperations() {
        return authOperations;
    }
}
