package io.pelvilin.equation.attachment;

import com.google.protobuf.ByteString;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

/**
 * An uploaded, encrypted attachment: where the blob is (cdn number and key) and how to check and decrypt it.
 */
public class SignalServiceAttachmentPointer extends SignalServiceAttachment {

    private final int cdnNumber;
    private final String cdnKey;
    private final byte[] key;
    private final byte[] digest;
    private final int size;
    private final String fileName;
    private final long uploadTimestamp;

    public SignalServiceAttachmentPointer(int cdnNumber, String cdnKey, String contentType, byte[] key, byte[] digest,
            int size, String fileName, long uploadTimestamp) {
        super(contentType);
        this.cdnNumber = cdnNumber;
        this.cdnKey = cdnKey;
        this.key = key;
        this.digest = digest;
        this.size = size;
        this.fileName = fileName;
        this.uploadTimestamp = uploadTimestamp;
    }

    @Override
    public boolean isStream() {
        return false;
    }

    public int getCdnNumber() {
        return cdnNumber;
    }

    public String getCdnKey() {
        return cdnKey;
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] getDigest() {
        return digest;
    }

    public int getSize() {
        return size;
    }

    public String getFileName() {
        return fileName;
    }

    public long getUploadTimestamp() {
        return uploadTimestamp;
    }

    public SignalServiceProtos.AttachmentPointer.Builder toAttachmentPointerBuilder() {
        SignalServiceProtos.AttachmentPointer.Builder builder = SignalServiceProtos.AttachmentPointer.newBuilder()
                .setCdnNumber(cdnNumber)
                .setCdnKey(cdnKey)
                .setKey(ByteString.copyFrom(key))
                .setSize(size)
                .setUploadTimestamp(uploadTimestamp);
        if (digest != null) {
            builder.setDigest(ByteString.copyFrom(digest));
        }
        if (getContentType() != null) {
            builder.setContentType(getContentType());
        }
        if (fileName != null) {
            builder.setFileName(fileName);
        }
        return builder;
    }
}
