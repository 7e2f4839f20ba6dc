// Stands in for libsignal-service's UntrustedIdentityException: a recipient's identity key changed.
package org.whispersystems.signalservice.api.crypto;

import org.signal.libsignal.protocol.IdentityKey;

public class UntrustedIdentityException extends Exception {

    private final IdentityKey identityKey;

    public UntrustedIdentityException(String message, String identifier, IdentityKey identityKey) {
        super(message + ": " + identifier);
        this.identityKey = identityKey;
    }

    public IdentityKey getIdentityKey() {
        return identityKey;
    }
}
