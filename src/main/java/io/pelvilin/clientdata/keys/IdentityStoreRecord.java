package io.pelvilin.clientdata.keys;

import org.signal.libsignal.protocol.IdentityKey;

/** The identity key we keep for a remote address name (service id string). */
public record IdentityStoreRecord(String address, IdentityKey identityKey) {
}
