/*
 * Reads and flags messages in MessageData; author lookups go through the user service to find the
 * recipient key.
 */
package io.pelvilin.equation.message;

import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.equation.EquationManager;
import java.util.UUID;
import org.signal.libsignal.protocol.ServiceId;

public class MessageService {

    private final EquationManager equation;
    private final MessageData messageData;

    public MessageService(EquationManager equation, MessageData messageData) {
        this.equation = equation;
        this.messageData = messageData;
    }

    // Marks the message as a thread root; true if it already was one.
    public boolean ensureThreadRoot(MessageKey key) {
        MessageDbRecord r = messageData.findByKey(key);
        // A missing record also returns true, and nothing is written.
        if (r == null || (r.flags() & MessageData.FLAG_THREAD_ROOT) != 0) {
            return true;
        }
        messageData.updateFlag(key, MessageData.FLAG_THREAD_ROOT, true);
        return false;
    }

    public MessageDbRecord findByAuthorAndTimestamp(String authorAci, long timestamp) {
        // authorAci must parse as a UUID, otherwise UUID.fromString throws. An unknown user, or no
        // message at that timestamp, gives null because the empty Optional falls through to
        // orElse.
        return equation.getUserService().getOptionalUserByServiceId(new ServiceId.Aci(UUID.fromString(authorAci)))
                .map(u -> messageData.getByFromRecipientKeyAndDateSent(u.recipient().key(), timestamp)).orElse(null);
    }
}
