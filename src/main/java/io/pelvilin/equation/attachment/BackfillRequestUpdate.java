package io.pelvilin.equation.attachment;

import io.pelvilin.clientdata.attachment.AttachmentKey;

// oldKey: the attachment asked for; attachmentKey: the one that now holds the file.
public record BackfillRequestUpdate(AttachmentKey attachmentKey, AttachmentKey oldKey, Status status) {

    public enum Status { PENDING, DOWNLOADED, FAILED }

    public AttachmentKey getAttachmentKey() {
        return attachmentKey;
    }

    public AttachmentKey getOldKey() {
        return oldKey;
    }

    public Status getStatus() {
        return status;
    }
}
