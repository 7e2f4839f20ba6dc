package io.pelvilin.equation.attachment;

/**
 * An attachment either as local bytes to upload (stream) or as an uploaded blob (pointer).
 */
public abstract class SignalServiceAttachment {

    private final String contentType;

    protected SignalServiceAttachment(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }

    public abstract boolean isStream();

    public SignalServiceAttachmentStream asStream() {
        return (SignalServiceAttachmentStream) this;
    }

    public SignalServiceAttachmentPointer asPointer() {
        return (SignalServiceAttachmentPointer) this;
    }
}
