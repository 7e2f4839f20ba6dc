/*
 * Channel identifier; the no-argument constructor uses a random UUID string.
 */
package io.pelvilin.clientdata.channel;

import io.pelvilin.clientdata.Key;
import java.util.UUID;

public record ChannelKey(String value) implements Key {
    public ChannelKey() {
        this(UUID.randomUUID().toString());
    }
}
