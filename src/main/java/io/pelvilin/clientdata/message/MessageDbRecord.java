package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;
import java.util.List;

/**
 * A stored message; receiverKey is its conversation. parentPath is null when it quotes nothing, else the quoted
 * message key followed by that message's own parent path.
 */
public record MessageDbRecord(MessageKey key, UserKey senderKey, RecipientKey receiverKey, String body,
        List<BodyRange> bodyRanges, long dateSent, long dateReceived, ReceiptType receiptType, long receiptTimestamp,
        int expiresIn, long expireStarted, StoryType storyType, InfoMessage infoMessage, boolean read,
        boolean viewOnce, int flags, MessageKey originalMessageKey, List<MessageKey> parentPath,
        MessageKey threadRootKey) {
}
