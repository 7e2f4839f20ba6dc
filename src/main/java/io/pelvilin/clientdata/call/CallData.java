/*
 * Keeps call log rows in the calls table. insertCall writes all seven columns by position under a
 * fresh CallKey. updateStatus and delete act by key. The finders map rows to CallDbRecord, and
 * findAll returns them newest first.
 */
package io.pelvilin.clientdata.call;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import java.sql.SQLException;
import java.util.List;

public class CallData extends DataAccess {

    public CallData(SqliteStorageBean bean) {
        super(bean);
    }

    public CallKey insertCall(long callId, RecipientKey conversation, boolean incoming, boolean video, String status,
            long timestamp) {
        CallKey key = new CallKey();
        // The VALUES list is positional, so the table's column order must be key, callId,
        // conversation, incoming, video, status, timestamp; booleans are stored as 1 or 0.
        update("INSERT INTO calls VALUES (?, ?, ?, ?, ?, ?, ?)", key, callId, conversation, incoming, video, status, timestamp);
        return key;
    }

    public void updateStatus(CallKey key, String status) {
        update("UPDATE calls SET status = ? WHERE key = ?", status, key);
    }

    public CallKey findByCallId(long callId) throws SQLException {
        // Null when no call has this id.
        CallDbRecord c = one(CallDbRecord.class, "calls WHERE callId = ?", callId);
        return c == null ? null : c.key();
    }

    public CallDbRecord findByKey(CallKey key) {
        return one(CallDbRecord.class, "calls WHERE key = ?", key);
    }

    public List<CallDbRecord> findAll() {
        return all(CallDbRecord.class, "calls ORDER BY timestamp DESC");
    }

    public void delete(CallKey key) {
        update("DELETE FROM calls WHERE key = ?", key);
    }
}
