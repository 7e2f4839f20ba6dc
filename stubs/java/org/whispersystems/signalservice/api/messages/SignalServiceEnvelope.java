// Stands in for libsignal-service's SignalServiceEnvelope: an incoming Envelope plus when the service delivered it.
package org.whispersystems.signalservice.api.messages;

import org.whispersystems.signalservice.internal.SignalServiceProtos.Envelope;

public record SignalServiceEnvelope(Envelope envelope, long serverDeliveredTimestamp) {

    public Envelope getEnvelope() {
        return envelope;
    }

    public int getType() {
        return envelope.getType().getNumber();
    }

    public boolean isReceipt() {
        return envelope.getType() == Envelope.Type.RECEIPT;
    }

    public String getSourceIdentifier() {
        return envelope.hasSourceServiceId() ? envelope.getSourceServiceId() : null;
    }

    public String getSourceUuid() {
        return getSourceIdentifier();
    }

    public long getTimestamp() {
        return envelope.getTimestamp();
    }

    public long getServerDeliveredTimestamp() {
        return serverDeliveredTimestamp;
    }

    public byte[] getContent() {
        return envelope.getContent().toByteArray();
    }

    @Override
    public String toString() {
        return "SignalServiceEnvelope[type=" + envelope.getType() + ", source=" + getSourceIdentifier()
                + "." + envelope.getSourceDevice() + ", ts=" + envelope.getTimestamp() + "]";
    }
}
