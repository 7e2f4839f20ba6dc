package io.pelvilin.clientdata.call;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class CallData extends DataAccess {

    private static final String SELECT = "SELECT * FROM calls ";

    public CallData(SqliteStorageBean bean) {
        super(bean);
    }

    public CallKey insertCall(long callId, RecipientKey conversation, boolean incoming, boolean video, String status,
            long timestamp) {
        CallKey key = new CallKey();
        update("INSERT INTO calls (id, call_id, recipient_key, incoming, video, status, timestamp) VALUES (?, ?, ?, ?, ?, ?, ?)",
                key, callId, conversation, incoming, video, status, timestamp);
        return key;
    }

    public void updateStatus(CallKey key, String status) {
        update("UPDATE calls SET status = ? WHERE id = ?", status, key);
    }

    /**
     * The key of the call with this Signal call id, or null.
     */
    public CallKey findByCallId(long callId) throws SQLException {
        List<CallKey> keys = queryChecked("SELECT id FROM calls WHERE call_id = ?", rs -> new CallKey(rs.getString(1)), callId);
        return keys.isEmpty() ? null : keys.get(0);
    }

    public CallDbRecord findByKey(CallKey key) {
        return queryOne(SELECT + "WHERE id = ?", this::map, key);
    }

    /**
     * All calls, the newest first.
     */
    public List<CallDbRecord> findAll() {
        return query(SELECT + "ORDER BY timestamp DESC", this::map);
    }

    private CallDbRecord map(ResultSet rs) throws SQLException {
        return new CallDbRecord(key(rs, "id", CallKey::new), rs.getLong("call_id"),
                bean.getRecipientData().findByKey(key(rs, "recipient_key", RecipientKey::new)),
                rs.getInt("incoming") != 0, rs.getInt("video") != 0, rs.getString("status"), rs.getLong("timestamp"));
    }

    public void delete(CallKey key) {
        update("DELETE FROM calls WHERE id = ?", key);
    }
}
