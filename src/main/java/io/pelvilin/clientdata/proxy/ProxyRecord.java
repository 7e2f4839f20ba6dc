/*
 * One proxy entry: key, host and port, plus its identifier and remote id.
 */
package io.pelvilin.clientdata.proxy;

public record ProxyRecord(String key, String host, int port, String identifier, String remoteId) {
}
