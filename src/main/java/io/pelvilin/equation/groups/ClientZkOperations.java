/*
 * Builds the zero-knowledge auth operations once, at creation, from the zkgroup server public
 * params of the network configuration, and hands out that same instance afterwards. The
 * constructor is private, so create is the only way to get one.
 */
package io.pelvilin.equation.groups;

import io.pelvilin.equation.net.NetworkConfiguration;
import org.signal.libsignal.zkgroup.auth.ClientZkAuthOperations;

public final class ClientZkOperations {

    private final ClientZkAuthOperations authOperations;

    private ClientZkOperations(NetworkConfiguration c) {
        authOperations = new ClientZkAuthOperations(c.getZkGroupServerPublicParams());
    }

    public static ClientZkOperations create(NetworkConfiguration networkConfiguration) {
        return new ClientZkOperations(networkConfiguration);
    }

    public ClientZkAuthOperations getAuthOperations() {
        return authOperations;
    }
}
