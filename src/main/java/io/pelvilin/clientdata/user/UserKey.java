/*
 * Identifies a user by a random UUID string; the no-argument constructor makes a fresh one.
 */
package io.pelvilin.clientdata.user;

import io.pelvilin.clientdata.Key;
import java.util.UUID;

public record UserKey(String value) implements Key {
    public UserKey() {
        this(UUID.randomUUID().toString());
    }
}
