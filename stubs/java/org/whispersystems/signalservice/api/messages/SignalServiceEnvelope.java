// Stands in for libsignal-service's SignalServiceEnvelope: an incoming Envelope plus when the service delivered it.
package org.whispersystems.signalservice.api.messages;

import org.whispersystems.signalservice.internal.SignalServiceProtos;

public class SignalServiceEnvelope {

    private final SignalServiceProtos.Envelope envelope;
    private final long serverDeliveredTimestamp;

    public SignalServiceEnvelope(SignalServiceProtos.Envelope envelope, long serverDeliveredTimestamp) {
        this.envelope = envelope;
        this.serverDeliveredTimestamp = serverDeliveredTimestamp;
    }

    public SignalServiceEnvelope(SignalServiceProtos.Envelope envelope) {
        this(envelope, envelope.getServerTimestamp());
    }

    public SignalServiceProtos.Envelope getEnvelope() {
        return envelope;
    }

    public int getType() {
        return envelope.getType().getNumber();
    }

    public boolean isReceipt() {
        return envelope.getType() == SignalServiceProtos.Envelope.Type.RECEIPT;
    }

    /** The sender's service id string, or null for sealed-sender envelopes. */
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
