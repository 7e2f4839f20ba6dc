/*
 * Identifies a quote by a random UUID string, made fresh by the no-argument constructor.
 */
package io.pelvilin.clientdata.quote;

import io.pelvilin.clientdata.Key;
import java.util.UUID;

public record QuoteKey(String value) implements Key {
    public QuoteKey() {
        this(UUID.randomUUID().toString());
    }
}
