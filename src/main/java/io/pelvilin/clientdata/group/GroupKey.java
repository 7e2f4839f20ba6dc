/*
 * Group identifier; the no-argument constructor uses a random UUID string.
 */
package io.pelvilin.clientdata.group;

import io.pelvilin.clientdata.Key;
import java.util.UUID;

public record GroupKey(String value) implements Key {
    public GroupKey() {
        this(UUID.randomUUID().toString());
    }
}
