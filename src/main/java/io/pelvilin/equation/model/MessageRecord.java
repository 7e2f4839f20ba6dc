package io.pelvilin.equation.model;

import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.InfoMessage;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.message.ReceiptType;
import io.pelvilin.clientdata.message.StoryType;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.user.UserRecord;
import java.util.ArrayList;
import java.util.List;

/**
 * A received or stored message as shown to the client, combining keys, sender, body, timing,
 * receipt, expiry, story, quote, poll, flags and thread position.
 */
public record MessageRecord(MessageKey key, ChannelKey channelKey, UserRecord sender, RecipientKey receiverKey,
        String body, List<BodyRange> bodyRanges, long dateSent, long dateReceived, ReceiptType receiptType,
        long receiptTimestamp, int expiresIn, long expireStarted, StoryType storyType, InfoMessage infoMessage,
        FullQuoteRecord quote, PollRecord poll, boolean read, boolean viewOnce, int flags,
        MessageKey originalMessageKey, List<MessageKey> parentPath, MessageKey threadRootKey) {
    /**
     * Replaces bodyRanges with a mutable copy, an empty one for null, before the fields are
     * assigned. parentPath is kept as passed.
     */
    public MessageRecord {
        bodyRanges = bodyRanges == null ? new ArrayList<>() : new ArrayList<>(bodyRanges);
    }
}
