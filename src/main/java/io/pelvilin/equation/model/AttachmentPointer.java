package io.pelvilin.equation.model;

import io.pelvilin.equation.attachment.SignalServiceAttachmentPointer;

/**
 * Pairs a service attachment pointer with a location string.
 */
public record AttachmentPointer(SignalServiceAttachmentPointer pointer, String location) {
}
