/*
 * Common type for an attachment that is either a local stream or a received pointer. asStream and
 * asPointer cast without checking, so check isStream first or the cast throws ClassCastException.
 */
package io.pelvilin.equation.attachment;

public interface SignalServiceAttachment {

    default boolean isStream() {
        return this instanceof SignalServiceAttachmentStream;
    }

    default SignalServiceAttachmentStream asStream() {
        return (SignalServiceAttachmentStream) this;
    }

    default SignalServiceAttachmentPointer asPointer() {
        return (SignalServiceAttachmentPointer) this;
    }
}
