package io.pelvilin.clientdata.attachment;

import io.pelvilin.clientdata.message.MessageKey;
import org.whispersystems.signalservice.internal.SignalServiceProtos.AttachmentPointer;

/** An attachment of a message: its pointer and the local file path. */
public record AttachmentRecord(AttachmentKey key, MessageKey messageKey, AttachmentPointer pointer, String location) {

    public String contentType() {
        return pointer.getContentType();
    }

    public String fileName() {
        return pointer.getFileName();
    }

    public long uploadTimestamp() {
        return pointer.getUploadTimestamp();
    }
}
