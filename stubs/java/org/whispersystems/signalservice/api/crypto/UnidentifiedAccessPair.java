// Stands in for libsignal-service's UnidentifiedAccessPair: sealed-sender access for the recipient and for our own devices.
package org.whispersystems.signalservice.api.crypto;

import java.util.Optional;

public record UnidentifiedAccessPair(UnidentifiedAccess target, UnidentifiedAccess self) {

    public Optional<UnidentifiedAccess> getTargetUnidentifiedAccess() {
        return Optional.ofNullable(target);
    }
}
