package io.pelvilin.equation.attachment;

import java.io.InputStream;

/**
 * The plaintext bytes of an attachment that still has to be encrypted and uploaded.
 */
public class SignalServiceAttachmentStream extends SignalServiceAttachment {

    private final InputStream inputStream;
    private final long length;
    private final String fileName;

    public SignalServiceAttachmentStream(InputStream inputStream, String contentType, long length, String fileName) {
        super(contentType);
        this.inputStream = inputStream;
        this.length = length;
        this.fileName = fileName;
    }

    @Override
    public boolean isStream() {
        return true;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public long getLength() {
        return length;
    }

    public String getFileName() {
        return fileName;
    }
}
