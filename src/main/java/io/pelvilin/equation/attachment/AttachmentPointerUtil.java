package io.pelvilin.equation.attachment;

import org.whispersystems.signalservice.api.InvalidMessageStructureException;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

public final class AttachmentPointerUtil {

    private AttachmentPointerUtil() {
    }

    public static SignalServiceAttachmentPointer createSignalAttachmentPointer(SignalServiceProtos.AttachmentPointer proto)
            throws InvalidMessageStructureException {
        if (!proto.hasCdnKey() || proto.getKey().size() != 64) {
            throw new InvalidMessageStructureException("Attachment pointer without cdn key or with a bad key");
        }
        return new SignalServiceAttachmentPointer(proto.getCdnNumber(), proto.getCdnKey(),
                proto.hasContentType() ? proto.getContentType() : null, proto.getKey().toByteArray(),
                proto.hasDigest() ? proto.getDigest().toByteArray() : null, proto.getSize(),
                proto.hasFileName() ? proto.getFileName() : null, proto.getUploadTimestamp());
    }
}
