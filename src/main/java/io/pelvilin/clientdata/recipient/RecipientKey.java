/*
 * Identifies a recipient by a random UUID string; the no-argument constructor makes a fresh one.
 */
package io.pelvilin.clientdata.recipient;

import io.pelvilin.clientdata.Key;
import java.util.UUID;

public record RecipientKey(String value) implements Key {
    public RecipientKey() {
        this(UUID.randomUUID().toString());
    }
}
