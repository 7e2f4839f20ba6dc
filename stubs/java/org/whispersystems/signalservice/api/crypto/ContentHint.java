// Stands in for libsignal-service's ContentHint: how a recipient may handle a message it cannot decrypt.
package org.whispersystems.signalservice.api.crypto;

import org.signal.libsignal.metadata.protocol.UnidentifiedSenderMessageContent;

public enum ContentHint {
    DEFAULT(UnidentifiedSenderMessageContent.CONTENT_HINT_DEFAULT),
    RESENDABLE(UnidentifiedSenderMessageContent.CONTENT_HINT_RESENDABLE),
    IMPLICIT(UnidentifiedSenderMessageContent.CONTENT_HINT_IMPLICIT);

    private final int type;

    ContentHint(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
