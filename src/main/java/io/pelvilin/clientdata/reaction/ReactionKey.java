/*
 * Identifies a reaction by a random UUID string; the no-argument constructor makes a fresh one.
 */
package io.pelvilin.clientdata.reaction;

import io.pelvilin.clientdata.Key;
import java.util.UUID;

public record ReactionKey(String value) implements Key {
    public ReactionKey() {
        this(UUID.randomUUID().toString());
    }
}
