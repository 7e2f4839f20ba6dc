/*
 * Identifies a poll by a random UUID string, made fresh by the no-argument constructor.
 */
package io.pelvilin.clientdata.poll;

import io.pelvilin.clientdata.Key;
import java.util.UUID;

public record PollKey(String value) implements Key {
    public PollKey() {
        this(UUID.randomUUID().toString());
    }
}
