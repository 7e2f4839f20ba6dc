package io.pelvilin.equation.attachment;

import io.pelvilin.clientdata.attachment.AttachmentKey;

/**
 * Progress of a backfill request for one attachment: oldKey is the attachment that was asked for,
 * attachmentKey the one that now holds the file.
 */
public class BackfillRequestUpdate {

    public enum Status { PENDING, DOWNLOADED, FAILED }

    private final AttachmentKey attachmentKey;
    private final AttachmentKey oldKey;
    private final Status status;

    public BackfillRequestUpdate(AttachmentKey attachmentKey, AttachmentKey oldKey, Status status) {
        this.attachmentKey = attachmentKey;
        this.oldKey = oldKey;
        this.status = status;
    }

    public AttachmentKey getAttachmentKey() {
        return attachmentKey;
    }

    public AttachmentKey getOldKey() {
        return oldKey;
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "BackfillRequestUpdate[" + oldKey + " -> " + attachmentKey + ": " + status + "]";
    }
}
