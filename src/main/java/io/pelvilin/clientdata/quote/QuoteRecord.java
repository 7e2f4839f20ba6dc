package io.pelvilin.clientdata.quote;

import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.MessageKey;
import java.util.List;

/** The quote in message messageKey; quotedMessageKey is the quoted message when we have it, else null. */
public record QuoteRecord(QuoteKey key, MessageKey messageKey, MessageKey quotedMessageKey, String body,
        List<BodyRange> bodyRanges, Type type) {

    public enum Type {
        NORMAL
    }
}
