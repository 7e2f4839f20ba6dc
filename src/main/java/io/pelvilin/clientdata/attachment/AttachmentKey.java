/*
 * Attachment identifier; the no-argument constructor uses a random UUID string.
 */
package io.pelvilin.clientdata.attachment;

import io.pelvilin.clientdata.Key;
import java.util.UUID;

public record AttachmentKey(String value) implements Key {
    public AttachmentKey() {
        this(UUID.randomUUID().toString());
    }
}
