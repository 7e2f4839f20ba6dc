package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.reaction.ReactionDbRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.ReactionRecord;

import java.util.logging.Logger;

public class ReactionService {

    private static final Logger LOG = Logger.getLogger(ReactionService.class.getName());

    private final SqliteStorageBean storageBean;
    private final MessagingClient client;

    public ReactionService(SqliteStorageBean storageBean, MessagingClient client) {
        this.storageBean = storageBean;
        this.client = client;
    }

    public ReactionRecord getReactionRecordFromDb(ReactionDbRecord db) {
        return new ReactionRecord(db.messageKey(), db.authorKey(), db.emoji(), db.timestamp());
    }

    /**
     * Stores (or, with remove, deletes) the reaction of author to the message and tells the client.
     * @param channelKey the recipient of the message's conversation
     */
    public void storeAndNotifyReaction(String emoji, boolean remove, MessageKey messageKey, RecipientKey channelKey,
            RecipientKey author, long timestamp) {
        LOG.info((remove ? "Remove" : "Store") + " reaction of " + author + " on " + messageKey + " in " + channelKey);
        if (remove) {
            storageBean.getReactionData().removeReaction(messageKey, author);
        } else {
            storageBean.getReactionData().addReaction(messageKey, author, emoji, timestamp);
        }
        if (client != null) {
            client.gotReaction(channelKey, new ReactionRecord(messageKey, author, emoji, timestamp), remove);
        }
    }
}
