/*
 * Adds, removes and lists reactions on messages. Each added reaction gets a new random key, and
 * listings come in timestamp order.
 */
package io.pelvilin.clientdata.reaction;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import java.util.List;

/** Reactions: one per author and message. */
public class ReactionData extends DataAccess {

    public ReactionData(SqliteStorageBean bean) {
        super(bean);
    }

    public void addReaction(MessageKey messageKey, RecipientKey authorKey, String emoji, long timestamp) {
        insert("reactions", new ReactionDbRecord(new ReactionKey(), messageKey, authorKey, emoji, timestamp));
    }

    public void removeReaction(MessageKey messageKey, RecipientKey authorKey) {
        // Matches only message and author, so the author's reaction goes whatever its emoji.
        update("DELETE FROM reactions WHERE messageKey = ? AND authorKey = ?", messageKey, authorKey);
    }

    public List<ReactionDbRecord> findByMessageKey(MessageKey messageKey) {
        return all(ReactionDbRecord.class, "reactions WHERE messageKey = ? ORDER BY timestamp", messageKey);
    }
}
