package io.pelvilin.clientdata.reaction;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import java.util.List;

/**
 * Reactions: one per author and message; a new one replaces the author's previous reaction.
 */
public class ReactionData extends DataAccess {

    public ReactionData(SqliteStorageBean bean) {
        super(bean);
    }

    public ReactionKey addReaction(MessageKey messageKey, RecipientKey authorKey, String emoji, long timestamp) {
        ReactionKey key = new ReactionKey();
        update("INSERT OR REPLACE INTO reactions (id, message_key, author_key, emoji, timestamp) VALUES (?, ?, ?, ?, ?)",
                key, messageKey, authorKey, emoji, timestamp);
        return key;
    }

    public void removeReaction(MessageKey messageKey, RecipientKey authorKey) {
        update("DELETE FROM reactions WHERE message_key = ? AND author_key = ?", messageKey, authorKey);
    }

    public List<ReactionDbRecord> findByMessageKey(MessageKey messageKey) {
        return query("SELECT * FROM reactions WHERE message_key = ? ORDER BY timestamp, rowid",
                rs -> new ReactionDbRecord(key(rs, "id", ReactionKey::new), messageKey,
                        key(rs, "author_key", RecipientKey::new), rs.getString("emoji"), rs.getLong("timestamp")),
                messageKey);
    }
}
