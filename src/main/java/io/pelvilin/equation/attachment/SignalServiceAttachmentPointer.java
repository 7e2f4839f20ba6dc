/*
 * Wraps a received attachment pointer proto. The builder is a fresh protobuf builder, so changes
 * to it leave the wrapped proto unchanged.
 */
package io.pelvilin.equation.attachment;

import org.whispersystems.signalservice.internal.SignalServiceProtos;

public record SignalServiceAttachmentPointer(SignalServiceProtos.AttachmentPointer proto) implements SignalServiceAttachment {

    public SignalServiceProtos.AttachmentPointer.Builder toAttachmentPointerBuilder() {
        return proto.toBuilder();
    }
}
