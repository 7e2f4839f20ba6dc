/*
 * An attachment given as an open input stream with its content type and file name.
 */
package io.pelvilin.equation.attachment;

import java.io.InputStream;

public record SignalServiceAttachmentStream(InputStream in, String contentType, String fileName) implements SignalServiceAttachment {

    public InputStream getInputStream() {
        return in;
    }
}
