package io.pelvilin.equation.model;

import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.quote.QuoteRecord;
import java.util.List;

/**
 * A quote together with its author's display name; fromQuote takes the quote's fields as they are.
 */
public record FullQuoteRecord(MessageKey messageKey, MessageKey quotedMessageKey, String body,
        List<BodyRange> bodyRanges, String authorName) {
    public static FullQuoteRecord fromQuote(QuoteRecord quote, String authorName) {
        return new FullQuoteRecord(quote.messageKey(), quote.quotedMessageKey(), quote.body(),
                quote.bodyRanges(), authorName);
    }
}
