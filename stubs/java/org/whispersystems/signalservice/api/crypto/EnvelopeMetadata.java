// Stands in for libsignal-service's EnvelopeMetadata: who sent a decrypted envelope and how it arrived.
package org.whispersystems.signalservice.api.crypto;

import java.util.Optional;
import org.signal.libsignal.protocol.ServiceId;

public final class EnvelopeMetadata {

    private final ServiceId sourceServiceId;
    private final String sourceE164;
    private final int sourceDeviceId;
    private final long timestamp;
    private final long serverReceivedTimestamp;
    private final long serverDeliveredTimestamp;
    private final boolean sealedSender;
    private final String serverGuid;
    private final Optional<byte[]> groupId;
    private final String destinationServiceId;

    public EnvelopeMetadata(ServiceId sourceServiceId, String sourceE164, int sourceDeviceId, long timestamp,
            long serverReceivedTimestamp, long serverDeliveredTimestamp, boolean sealedSender, String serverGuid,
            Optional<byte[]> groupId, String destinationServiceId) {
        this.sourceServiceId = sourceServiceId;
        this.sourceE164 = sourceE164;
        this.sourceDeviceId = sourceDeviceId;
        this.timestamp = timestamp;
        this.serverReceivedTimestamp = serverReceivedTimestamp;
        this.serverDeliveredTimestamp = serverDeliveredTimestamp;
        this.sealedSender = sealedSender;
        this.serverGuid = serverGuid;
        this.groupId = groupId;
        this.destinationServiceId = destinationServiceId;
    }

    public ServiceId getSourceServiceId() {
        return sourceServiceId;
    }

    public String getSourceE164() {
        return sourceE164;
    }

    public int getSourceDeviceId() {
        return sourceDeviceId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getServerDeliveredTimestamp() {
        return serverDeliveredTimestamp;
    }

    public String getServerGuid() {
        return serverGuid;
    }

    public Optional<byte[]> getGroupId() {
        return groupId;
    }

    public String getDestinationServiceId() {
        return destinationServiceId;
    }

    @Override
    public String toString() {
        return "EnvelopeMetadata[" + (sourceServiceId == null ? null : sourceServiceId.toServiceIdString()) + "." + sourceDeviceId
                + ", ts=" + timestamp + ", sealed=" + sealedSender + "]";
    }
}
