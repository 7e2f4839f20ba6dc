package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.clientdata.user.UserKey;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Messages of all conversations. Lists are ordered by dateSent, oldest first.
 */
public class MessageData extends DataAccess {

    /** flags bits */
    public static final int FLAG_PQ_RATCHET = 1;
    public static final int FLAG_REMOTE_DELETED = 2;
    public static final int FLAG_THREAD_ROOT = 4;

    private static final String SELECT = "SELECT * FROM messages m ";

    public MessageData(SqliteStorageBean bean) {
        super(bean);
    }

    public MessageKey insertMessage(InsertMessageRequest r) {
        MessageKey key = new MessageKey();
        update("INSERT INTO messages (id, sender_key, receiver_key, body, body_ranges, date_sent, date_received, "
                + "expires_in, expire_started, story_type, info_message, view_once, original_message_key, parent_path, "
                + "thread_root_key) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                key, r.senderKey, r.receiverKey, r.content, BodyRange.serialize(r.bodyRanges), r.timestamp,
                System.currentTimeMillis(), r.expiration, r.expireTimestamp, r.storyType,
                r.infoMessage == null ? null : r.infoMessage.serialize(), r.viewOnce, r.originalMessageKey,
                path(r.parentPath), r.threadRootKey);
        return key;
    }

    public MessageDbRecord findByKey(MessageKey key) {
        return queryOne(SELECT + "WHERE id = ?", MessageData::map, key);
    }

    /**
     * The message that the user with the given (contact) recipient key sent at dateSent, or null.
     */
    public MessageDbRecord getByFromRecipientKeyAndDateSent(RecipientKey senderRecipientKey, long dateSent) {
        return queryOne(SELECT + "JOIN users u ON u.id = m.sender_key WHERE u.recipient_key = ? AND m.date_sent = ? "
                + "ORDER BY m.rowid", MessageData::map, senderRecipientKey, dateSent);
    }

    public List<MessageDbRecord> getByToRecipientKey(RecipientKey receiverKey) {
        return query(SELECT + "WHERE receiver_key = ? ORDER BY date_sent, rowid", MessageData::map, receiverKey);
    }

    /**
     * The last maxItems non-story messages of the conversation sent before endTime, oldest first.
     */
    public List<MessageDbRecord> getByToRecipientKeyBefore(RecipientKey receiverKey, long endTime, int maxItems) {
        List<MessageDbRecord> answer = new ArrayList<>(query(SELECT + "WHERE receiver_key = ? AND date_sent < ? "
                + "AND story_type = 0 ORDER BY date_sent DESC, rowid DESC LIMIT ?",
                MessageData::map, receiverKey, endTime, maxItems));
        Collections.reverse(answer);
        return answer;
    }

    /**
     * Messages of the conversation with startTime &lt; dateSent &lt;= endTime.
     */
    public List<MessageDbRecord> getByToRecipientKeyInterval(RecipientKey receiverKey, long startTime, long endTime) {
        return query(SELECT + "WHERE receiver_key = ? AND date_sent > ? AND date_sent <= ? ORDER BY date_sent, rowid",
                MessageData::map, receiverKey, startTime, endTime);
    }

    /**
     * Number of unread messages: messages of the conversation sent after time, not by us, not stories and not
     * info messages.
     */
    public int getNumberOfMessagesAfter(RecipientKey receiverKey, long time) {
        UserDbRecord self = bean.getUserCache().getSelf();
        return queryOne("SELECT count(*) FROM messages WHERE receiver_key = ? AND date_sent > ? AND story_type = 0 "
                + "AND info_message IS NULL AND (sender_key IS NULL OR sender_key != ?)", rs -> rs.getInt(1),
                receiverKey, time, self == null ? "" : self.key().value());
    }

    /**
     * Messages with a started expiration timer, the first to expire first.
     */
    public List<MessageDbRecord> getExpiring() {
        return query(SELECT + "WHERE expires_in > 0 AND expire_started > 0 ORDER BY expire_started + expires_in * 1000",
                MessageData::map);
    }

    public void delete(MessageKey key) {
        update("DELETE FROM attachments WHERE message_key = ?", key);
        update("DELETE FROM reactions WHERE message_key = ?", key);
        update("DELETE FROM quotes WHERE message_key = ?", key);
        update("DELETE FROM receipts WHERE message_key = ?", key);
        update("DELETE FROM messages WHERE id = ?", key);
    }

    public void markRead(MessageKey key, boolean read) {
        update("UPDATE messages SET read = ? WHERE id = ?", read, key);
    }

    /**
     * The sender deleted the message for everyone: its content goes, the record stays flagged.
     */
    public void remoteDelete(MessageKey key) {
        update("UPDATE messages SET body = NULL, body_ranges = NULL, flags = flags | ? WHERE id = ?",
                FLAG_REMOTE_DELETED, key);
        update("DELETE FROM attachments WHERE message_key = ?", key);
        update("DELETE FROM reactions WHERE message_key = ?", key);
    }

    public void updateExpireStarted(MessageKey key, long expireStarted) {
        update("UPDATE messages SET expire_started = ? WHERE id = ?", expireStarted, key);
    }

    public void updateReceiptStatus(MessageKey key, ReceiptType type, long timestamp) {
        update("UPDATE messages SET receipt_type = ?, receipt_timestamp = ? WHERE id = ?", type.getV(), timestamp, key);
    }

    public void updateFlag(MessageKey key, int flag, boolean set) {
        update(set ? "UPDATE messages SET flags = flags | ? WHERE id = ?" : "UPDATE messages SET flags = flags & ~? WHERE id = ?",
                flag, key);
    }

    public void updateParentPath(MessageKey key, List<MessageKey> parentPath) {
        update("UPDATE messages SET parent_path = ? WHERE id = ?", path(parentPath), key);
    }

    private static String path(List<MessageKey> keys) {
        return keys == null ? null : String.join(",", keys.stream().map(MessageKey::value).toList());
    }

    private static MessageDbRecord map(ResultSet rs) throws SQLException {
        String pp = rs.getString("parent_path");
        return new MessageDbRecord(key(rs, "id", MessageKey::new), key(rs, "sender_key", UserKey::new),
                key(rs, "receiver_key", RecipientKey::new), rs.getString("body"),
                BodyRange.deserialize(rs.getString("body_ranges")), rs.getLong("date_sent"),
                rs.getLong("date_received"), ReceiptType.valueOf(rs.getInt("receipt_type")),
                rs.getLong("receipt_timestamp"), rs.getInt("expires_in"), rs.getLong("expire_started"),
                StoryType.values()[rs.getInt("story_type")], InfoMessage.deserialize(rs.getString("info_message")),
                rs.getInt("read") != 0, rs.getInt("view_once") != 0, rs.getInt("flags"),
                key(rs, "original_message_key", MessageKey::new),
                pp == null ? null : pp.isEmpty() ? new ArrayList<>()
                        : new ArrayList<>(Arrays.stream(pp.split(",")).map(MessageKey::new).toList()),
                key(rs, "thread_root_key", MessageKey::new));
    }
}
