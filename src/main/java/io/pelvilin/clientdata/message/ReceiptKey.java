/*
 * Identifies a receipt by a random UUID string; the no-argument constructor makes a fresh one.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.Key;
import java.util.UUID;

public record ReceiptKey(String value) implements Key {
    public ReceiptKey() {
        this(UUID.randomUUID().toString());
    }
}
