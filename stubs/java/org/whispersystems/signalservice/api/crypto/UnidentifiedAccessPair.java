// Stands in for libsignal-service's UnidentifiedAccessPair: sealed-sender access for the recipient and for our own devices.
package org.whispersystems.signalservice.api.crypto;

import java.util.Optional;

public final class UnidentifiedAccessPair {

    private final UnidentifiedAccess targetUnidentifiedAccess;
    private final UnidentifiedAccess selfUnidentifiedAccess;

    public UnidentifiedAccessPair(UnidentifiedAccess targetUnidentifiedAccess, UnidentifiedAccess selfUnidentifiedAccess) {
        this.targetUnidentifiedAccess = targetUnidentifiedAccess;
        this.selfUnidentifiedAccess = selfUnidentifiedAccess;
    }

    public Optional<UnidentifiedAccess> getTargetUnidentifiedAccess() {
        return Optional.ofNullable(targetUnidentifiedAccess);
    }
}
