/*
 * Canvas identifier; a new one gets a random UUID string.
 */
package io.pelvilin.clientdata.canvas;

import io.pelvilin.clientdata.Key;
import java.util.UUID;

public record CanvasKey(String value) implements Key {
    public CanvasKey() {
        this(UUID.randomUUID().toString());
    }
}
