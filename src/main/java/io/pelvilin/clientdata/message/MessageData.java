/*
 * Reads and writes the messages table and, on deletion, the rows that hang off a message. Messages
 * are keyed by random MessageKeys, grouped by receiverKey, and ordered by dateSent with rowid as
 * the tie-breaker. Status lives in columns updated in place: read, receipt type and time, expiry
 * start, and bits in flags.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserDbRecord;
import java.util.Collections;
import java.util.List;

/** Messages of all conversations; lists are ordered by dateSent, oldest first. */
public class MessageData extends DataAccess {

    /**
     * A bit in the flags column, set and cleared through updateFlag. Bit 2 is the one remoteDelete
     * sets.
     */
    public static final int FLAG_THREAD_ROOT = 4;

    public MessageData(SqliteStorageBean bean) {
        super(bean);
    }

    public MessageKey insertMessage(InsertMessageRequest r) {
        MessageKey key = new MessageKey();
        // Apart from the request's fields, the record gets the current wall-clock time, receipt
        // state NONE, and zero or false for the fields the request doesn't carry.
        insert("messages", new MessageDbRecord(key, r.senderKey, r.receiverKey, r.content, r.bodyRanges, r.timestamp,
                System.currentTimeMillis(), ReceiptType.NONE, 0, r.expiration, r.expireTimestamp, r.storyType,
                r.infoMessage, false, r.viewOnce, 0, r.originalMessageKey, r.parentPath, r.threadRootKey));
        return key;
    }

    private List<MessageDbRecord> find(String where, Object... args) {
        // where is appended verbatim, so callers put their ORDER BY and LIMIT inside it.
        return all(MessageDbRecord.class, "messages WHERE " + where, args);
    }

    public MessageDbRecord findByKey(MessageKey key) {
        return one(MessageDbRecord.class, "messages WHERE key = ?", key);
    }

    /** The message that the user with this (contact) recipient key sent at dateSent, or null. */
    public MessageDbRecord getByFromRecipientKeyAndDateSent(RecipientKey sender, long dateSent) {
        // senderKey holds a UserKey while the argument is a RecipientKey, so the subquery maps the
        // recipient to its users first.
        return one(MessageDbRecord.class, "messages WHERE senderKey IN (SELECT key FROM users WHERE recipientKey = ?) "
                + "AND dateSent = ?", sender, dateSent);
    }

    public List<MessageDbRecord> getByToRecipientKey(RecipientKey receiver) {
        // Ties on dateSent fall back to rowid, which keeps insertion order among messages sent at
        // the same time.
        return find("receiverKey = ? ORDER BY dateSent, rowid", receiver);
    }

    /** The last max non-story messages sent before endTime. */
    public List<MessageDbRecord> getByToRecipientKeyBefore(RecipientKey receiver, long endTime, int max) {
        // Fetches the newest max rows in descending order, and the reverse below restores oldest
        // first. Example: with dateSent 1..10, endTime 8 and max 3, the query returns 7, 6, 5, and
        // the method returns 5, 6, 7.
        List<MessageDbRecord> l = find("receiverKey = ? AND dateSent < ? AND storyType = 'NONE' "
                + "ORDER BY dateSent DESC, rowid DESC LIMIT ?", receiver, endTime, max);
        Collections.reverse(l);
        return l;
    }

    public List<MessageDbRecord> getByToRecipientKeyInterval(RecipientKey receiver, long startTime, long endTime) {
        // Excludes startTime and includes endTime, so consecutive intervals (a, b] and (b, c]
        // never return the same message twice.
        return find("receiverKey = ? AND dateSent > ? AND dateSent <= ? ORDER BY dateSent, rowid", receiver,
                startTime, endTime);
    }

    /** Unread count: messages sent after time, not by us, no stories or info messages. */
    public int getNumberOfMessagesAfter(RecipientKey receiver, long time) {
        UserDbRecord self = bean.getUserCache().getSelf();
        // Uses IS NOT rather than !=, so a null parameter still gives true or false. When self is
        // null, the condition becomes senderKey IS NOT NULL.
        return queryOne("SELECT count(*) FROM messages WHERE receiverKey = ? AND dateSent > ? AND storyType = 'NONE' "
                + "AND infoMessage IS NULL AND senderKey IS NOT ?", rs -> rs.getInt(1), receiver, time,
                self == null ? null : self.key());
    }

    public List<MessageDbRecord> getExpiring() {
        // expireStarted is in milliseconds and expiresIn in seconds, so the sum is each message's
        // expiry time. Example: started at 1000 with expiresIn 5 expires at 6000.
        return find("expiresIn > 0 AND expireStarted > 0 ORDER BY expireStarted + expiresIn * 1000");
    }

    public void delete(MessageKey key) {
        // Removes the rows referencing the message first, then the message itself, so no dependent
        // row is left pointing at a missing message.
        for (String t : new String[]{"attachments", "reactions", "quotes", "receipts"}) {
            update("DELETE FROM " + t + " WHERE messageKey = ?", key);
        }
        update("DELETE FROM messages WHERE key = ?", key);
    }

    public void markRead(MessageKey key, boolean read) {
        update("UPDATE messages SET read = ? WHERE key = ?", read, key);
    }

    /** The sender deleted the message for everyone: its content goes, the record stays flagged (2). */
    public void remoteDelete(MessageKey key) {
        // Unlike delete, keeps the row, its quotes and its receipts.
        update("UPDATE messages SET body = NULL, bodyRanges = '', flags = flags | 2 WHERE key = ?", key);
        update("DELETE FROM attachments WHERE messageKey = ?", key);
        update("DELETE FROM reactions WHERE messageKey = ?", key);
    }

    public void updateExpireStarted(MessageKey key, long expireStarted) {
        update("UPDATE messages SET expireStarted = ? WHERE key = ?", expireStarted, key);
    }

    public void updateReceiptStatus(MessageKey key, ReceiptType type, long timestamp) {
        update("UPDATE messages SET receiptType = ?, receiptTimestamp = ? WHERE key = ?", type, timestamp, key);
    }

    public void updateFlag(MessageKey key, int flag, boolean set) {
        // The flag is bound as a parameter: setting ORs it in, clearing ANDs with its complement.
        // Example: flags 6, clearing 4, leaves 2.
        update("UPDATE messages SET flags = " + (set ? "flags | ?" : "flags & ~?") + " WHERE key = ?", flag, key);
    }

    public void updateParentPath(MessageKey key, List<MessageKey> parentPath) {
        update("UPDATE messages SET parentPath = ? WHERE key = ?", parentPath, key);
    }
}
