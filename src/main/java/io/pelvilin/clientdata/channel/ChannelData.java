package io.pelvilin.clientdata.channel;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class ChannelData extends DataAccess {

    private static final String SELECT = "SELECT c.* FROM channels c ";
    private static final String LAST_MESSAGE = "(SELECT max(date_sent) FROM messages m WHERE m.receiver_key = c.recipient_key)";

    public ChannelData(SqliteStorageBean bean) {
        super(bean);
    }

    /**
     * Called when a recipient is created; use RecipientData.createRecipient to make a conversation.
     */
    public ChannelKey createChannel(RecipientKey recipientKey) {
        ChannelKey key = new ChannelKey();
        update("INSERT INTO channels (id, recipient_key) VALUES (?, ?)", key, recipientKey);
        return key;
    }

    /**
     * All channels, pinned first, then the most recently active first.
     */
    public List<ChannelRecord> findAll() throws SQLException {
        return queryChecked(SELECT + "ORDER BY pinned DESC, " + LAST_MESSAGE + " DESC", this::map);
    }

    public ChannelRecord findByKey(ChannelKey key) {
        return queryOne(SELECT + "WHERE id = ?", this::map, key);
    }

    public ChannelKey findByRecipientKey(RecipientKey recipientKey) {
        return queryOne("SELECT id FROM channels WHERE recipient_key = ?", rs -> new ChannelKey(rs.getString(1)),
                recipientKey);
    }

    /**
     * Channels whose contact (name, username, number) or group title contains the query, case-insensitive.
     */
    public List<ChannelRecord> queryChannels(String query, int limit, int offset) {
        String like = "%" + query.toLowerCase().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
        return query(SELECT + "LEFT JOIN users u ON u.recipient_key = c.recipient_key "
                + "LEFT JOIN chat_groups g ON g.recipient_key = c.recipient_key "
                + "WHERE lower(coalesce(u.given_name, '') || ' ' || coalesce(u.family_name, '') || ' ' "
                + "|| coalesce(u.username, '') || ' ' || coalesce(u.number, '') || ' ' || coalesce(g.title, '')) "
                + "LIKE ? ESCAPE '\\' ORDER BY c.pinned DESC, " + LAST_MESSAGE + " DESC LIMIT ? OFFSET ?",
                this::map, like, limit, offset);
    }

    /**
     * @return true when the channel was not pinned before
     */
    public boolean pin(ChannelKey key) {
        return update("UPDATE channels SET pinned = 1 WHERE id = ? AND pinned = 0", key) > 0;
    }

    public void unpin(ChannelKey key) {
        setPin(key, false);
    }

    public void setPin(ChannelKey key, boolean pinned) {
        update("UPDATE channels SET pinned = ? WHERE id = ?", pinned, key);
    }

    public void updateLastRead(ChannelKey key, long lastRead) {
        update("UPDATE channels SET last_read = ? WHERE id = ?", lastRead, key);
    }

    private ChannelRecord map(ResultSet rs) throws SQLException {
        return new ChannelRecord(key(rs, "id", ChannelKey::new),
                bean.getRecipientData().findByKey(key(rs, "recipient_key", RecipientKey::new)),
                rs.getLong("last_read"), rs.getInt("pinned") != 0);
    }
}
