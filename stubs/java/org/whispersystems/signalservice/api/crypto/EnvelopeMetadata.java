// Stands in for libsignal-service's EnvelopeMetadata: who sent a decrypted envelope and how it arrived.
package org.whispersystems.signalservice.api.crypto;

import java.util.Optional;
import org.signal.libsignal.protocol.ServiceId;

public record EnvelopeMetadata(ServiceId sourceServiceId, String sourceE164, int sourceDeviceId, long timestamp,
        long serverReceivedTimestamp, long serverDeliveredTimestamp, boolean sealedSender, String serverGuid,
        Optional<byte[]> groupId, String destinationServiceId) {

    public ServiceId getSourceServiceId() {
        return sourceServiceId;
    }

    public String getSourceE164() {
        return sourceE164;
    }

    public int getSourceDeviceId() {
        return sourceDeviceId;
    }
}
