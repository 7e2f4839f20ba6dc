/*
 * Call identifier; a new one gets a random UUID string.
 */
package io.pelvilin.clientdata.call;

import io.pelvilin.clientdata.Key;
import java.util.UUID;

public record CallKey(String value) implements Key {
    public CallKey() {
        this(UUID.randomUUID().toString());
    }
}
