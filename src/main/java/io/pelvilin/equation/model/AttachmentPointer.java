package io.pelvilin.equation.model;

import io.pelvilin.equation.attachment.SignalServiceAttachmentPointer;

/**
 * A received attachment pointer with the local path its file will have.
 */
public record AttachmentPointer(SignalServiceAttachmentPointer pointer, String location) {
}
