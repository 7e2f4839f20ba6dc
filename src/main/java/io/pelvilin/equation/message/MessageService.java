package io.pelvilin.equation.message;

import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.equation.EquationManager;

import java.util.UUID;
import java.util.logging.Logger;

import org.signal.libsignal.protocol.ServiceId;

public class MessageService {

    private static final Logger LOG = Logger.getLogger(MessageService.class.getName());

    private final EquationManager equation;
    private final MessageData messageData;

    public MessageService(EquationManager equation, MessageData messageData) {
        this.equation = equation;
        this.messageData = messageData;
    }

    /**
     * Marks the message as the root of a thread.
     * @return true if it already was a thread root, false if it has just become one
     */
    public boolean ensureThreadRoot(MessageKey key) {
        MessageDbRecord record = messageData.findByKey(key);
        if (record == null) {
            LOG.warning("No message " + key + " to make a thread root");
            return true;
        }
        if ((record.flags() & MessageData.FLAG_THREAD_ROOT) != 0) {
            return true;
        }
        messageData.updateFlag(key, MessageData.FLAG_THREAD_ROOT, true);
        return false;
    }

    /**
     * The message that the user with this ACI sent at timestamp, or null.
     */
    public MessageDbRecord findByAuthorAndTimestamp(String authorAci, long timestamp) {
        ServiceId.Aci aci = new ServiceId.Aci(UUID.fromString(authorAci));
        return equation.getUserService().getOptionalUserByServiceId(aci)
                .map(user -> messageData.getByFromRecipientKeyAndDateSent(user.recipient().key(), timestamp))
                .orElse(null);
    }
}
