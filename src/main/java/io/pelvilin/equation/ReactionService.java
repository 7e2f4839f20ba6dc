/*
 * Records reaction additions and removals in the reaction table and passes each change on to the
 * messaging client. It also maps stored reaction rows to the model record.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.reaction.ReactionDbRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.ReactionRecord;

public class ReactionService {

    private final SqliteStorageBean db;
    private final MessagingClient client;

    public ReactionService(SqliteStorageBean db, MessagingClient client) {
        this.db = db;
        this.client = client;
    }

    public ReactionRecord getReactionRecordFromDb(ReactionDbRecord r) {
        return new ReactionRecord(r.messageKey(), r.authorKey(), r.emoji(), r.timestamp());
    }

    // channelKey is the recipient of the message's conversation
    public void storeAndNotifyReaction(String emoji, boolean remove, MessageKey messageKey, RecipientKey channelKey,
            RecipientKey author, long timestamp) {
        if (remove) {
            // A removal is keyed by message and author only; the emoji argument plays no part in
            // which row is deleted.
            db.getReactionData().removeReaction(messageKey, author);
        } else {
            db.getReactionData().addReaction(messageKey, author, emoji, timestamp);
        }
        // The client is told only after the database write. On removal the record still carries
        // the emoji and timestamp passed in, and the remove flag tells the client which case it
        // is.
        client.gotReaction(channelKey, new ReactionRecord(messageKey, author, emoji, timestamp), remove);
    }
}
