package io.pelvilin.clientdata.proxy;

/**
 * A proxy announced to us; key is null until it is stored.
 */
public record ProxyRecord(ProxyKey key, String host, int port, String identifier, String remoteId) {
}
