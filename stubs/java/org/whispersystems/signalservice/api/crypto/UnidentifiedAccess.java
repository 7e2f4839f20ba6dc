// Stands in for libsignal-service's UnidentifiedAccess: a recipient's access key plus our sender certificate.
package org.whispersystems.signalservice.api.crypto;

import org.signal.libsignal.metadata.certificate.SenderCertificate;

public record UnidentifiedAccess(byte[] unidentifiedAccessKey, SenderCertificate unidentifiedCertificate) {

    public byte[] getUnidentifiedAccessKey() {
        return unidentifiedAccessKey;
    }

    public SenderCertificate getUnidentifiedCertificate() {
        return unidentifiedCertificate;
    }
}
