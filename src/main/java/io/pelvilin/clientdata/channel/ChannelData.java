/*
 * Reads and updates conversation rows in the channels table. Every listing sorts pinned channels
 * first, then by the latest dateSent among messages whose receiverKey is the channel's recipient.
 * pin reports whether it changed anything, while setPin and unpin write unconditionally.
 */
package io.pelvilin.clientdata.channel;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import java.sql.SQLException;
import java.util.List;

public class ChannelData extends DataAccess {

    /**
     * pinned DESC puts 1 before 0. A channel without messages has a null max, which SQLite sorts
     * last in descending order.
     */
    private static final String ORDER = " ORDER BY pinned DESC, (SELECT max(dateSent) FROM messages WHERE receiverKey = recipient) DESC";

    public ChannelData(SqliteStorageBean bean) {
        super(bean);
    }

    public List<ChannelRecord> findAll() throws SQLException {
        return all(ChannelRecord.class, "channels" + ORDER);
    }

    public ChannelRecord findByKey(ChannelKey key) {
        return one(ChannelRecord.class, "channels WHERE key = ?", key);
    }

    public ChannelKey findByRecipientKey(RecipientKey recipientKey) {
        ChannelRecord c = one(ChannelRecord.class, "channels WHERE recipient = ?", recipientKey);
        return c == null ? null : c.key();
    }

    /** Channels whose contact (name, username, number) or group title contains the query, ignoring case. */
    public List<ChannelRecord> queryChannels(String query, int limit, int offset) {
        // concat_ws skips null parts, so missing name fields or a missing group row do not stop a
        // match. instr being non-zero means the text contains the query, and lower on both sides
        // makes the match case-insensitive.
        return all(ChannelRecord.class, "channels WHERE instr(lower(concat_ws(' ', (SELECT concat_ws(' ', givenName, "
                + "familyName, username, number) FROM users WHERE recipientKey = recipient), (SELECT title FROM "
                + "chatGroups g WHERE g.recipient = channels.recipient))), lower(?))" + ORDER + " LIMIT ? OFFSET ?", query, limit, offset);
    }

    /** @return true when the channel was not pinned before */
    public boolean pin(ChannelKey key) {
        // IS NOT 1 also matches a null pinned value. The count is 0 when the channel is already
        // pinned or the key is unknown.
        return update("UPDATE channels SET pinned = 1 WHERE key = ? AND pinned IS NOT 1", key) > 0;
    }

    public void unpin(ChannelKey key) {
        setPin(key, false);
    }

    public void setPin(ChannelKey key, boolean pinned) {
        update("UPDATE channels SET pinned = ? WHERE key = ?", pinned, key);
    }

    public void updateLastRead(ChannelKey key, long lastRead) {
        update("UPDATE channels SET lastRead = ? WHERE key = ?", lastRead, key);
    }
}
