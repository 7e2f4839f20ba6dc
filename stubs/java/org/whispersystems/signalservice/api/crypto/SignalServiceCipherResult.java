// Stands in for libsignal-service's SignalServiceCipherResult: decrypted Content with its metadata.
package org.whispersystems.signalservice.api.crypto;

import org.whispersystems.signalservice.internal.SignalServiceProtos.Content;

public final class SignalServiceCipherResult {

    private final Content content;
    private final EnvelopeMetadata metadata;

    public SignalServiceCipherResult(Content content, EnvelopeMetadata metadata) {
        this.content = content;
        this.metadata = metadata;
    }

    public Content getContent() {
        return content;
    }

    public EnvelopeMetadata getMetadata() {
        return metadata;
    }
}
