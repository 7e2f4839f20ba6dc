/*
 * Checks an incoming attachment pointer before wrapping it. A pointer with no CDN key, or whose
 * key is not 64 bytes, is rejected; any other is wrapped unchanged.
 */
package io.pelvilin.equation.attachment;

import org.whispersystems.signalservice.api.InvalidMessageStructureException;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

public final class AttachmentPointerUtil {

    public static SignalServiceAttachmentPointer createSignalAttachmentPointer(SignalServiceProtos.AttachmentPointer proto)
            throws InvalidMessageStructureException {
        if (!proto.hasCdnKey() || proto.getKey().size() != 64) {
            throw new InvalidMessageStructureException("Bad attachment pointer");
        }
        return new SignalServiceAttachmentPointer(proto);
    }
}
