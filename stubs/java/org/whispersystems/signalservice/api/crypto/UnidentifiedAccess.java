// Stands in for libsignal-service's UnidentifiedAccess: a recipient's access key plus our sender certificate.
package org.whispersystems.signalservice.api.crypto;

import org.signal.libsignal.metadata.certificate.SenderCertificate;

public final class UnidentifiedAccess {

    private final byte[] unidentifiedAccessKey;
    private final SenderCertificate unidentifiedCertificate;

    public UnidentifiedAccess(byte[] unidentifiedAccessKey, SenderCertificate unidentifiedCertificate) {
        this.unidentifiedAccessKey = unidentifiedAccessKey;
        this.unidentifiedCertificate = unidentifiedCertificate;
    }

    public byte[] getUnidentifiedAccessKey() {
        return unidentifiedAccessKey;
    }

    public SenderCertificate getUnidentifiedCertificate() {
        return unidentifiedCertificate;
    }
}
