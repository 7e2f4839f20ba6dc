/*
 * Identifies a message by a random UUID string. The no-argument constructor makes a fresh one, as
 * insertMessage does for each new row.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.Key;
import java.util.UUID;

public record MessageKey(String value) implements Key {
    public MessageKey() {
        this(UUID.randomUUID().toString());
    }
}
