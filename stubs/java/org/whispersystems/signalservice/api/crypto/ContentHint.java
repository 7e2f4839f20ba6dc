// Stands in for libsignal-service's ContentHint: how a recipient may handle a message it cannot decrypt.
package org.whispersystems.signalservice.api.crypto;

import static org.signal.libsignal.metadata.protocol.UnidentifiedSenderMessageContent.CONTENT_HINT_DEFAULT;
import static org.signal.libsignal.metadata.protocol.UnidentifiedSenderMessageContent.CONTENT_HINT_IMPLICIT;
import static org.signal.libsignal.metadata.protocol.UnidentifiedSenderMessageContent.CONTENT_HINT_RESENDABLE;

public enum ContentHint {
    DEFAULT(CONTENT_HINT_DEFAULT), RESENDABLE(CONTENT_HINT_RESENDABLE), IMPLICIT(CONTENT_HINT_IMPLICIT);

    private final int type;

    ContentHint(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
