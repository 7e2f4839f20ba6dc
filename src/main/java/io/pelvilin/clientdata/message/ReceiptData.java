package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.user.UserKey;
import java.util.List;

/**
 * Receipts that other users sent for our messages.
 */
public class ReceiptData extends DataAccess {

    public ReceiptData(SqliteStorageBean bean) {
        super(bean);
    }

    public void addReceipt(ReceiptDbRecord r) {
        update("INSERT OR REPLACE INTO receipts (id, user_key, message_key, type, timestamp, protocol) VALUES (?, ?, ?, ?, ?, ?)",
                r.key() == null ? new ReceiptKey() : r.key(), r.userKey(), r.messageKey(), r.type().getV(),
                r.timestamp(), r.protocol());
    }

    public List<ReceiptDbRecord> findByMessageKey(MessageKey messageKey) {
        return query("SELECT * FROM receipts WHERE message_key = ? ORDER BY timestamp, rowid",
                rs -> new ReceiptDbRecord(key(rs, "id", ReceiptKey::new), key(rs, "user_key", UserKey::new),
                        key(rs, "message_key", MessageKey::new), ReceiptType.valueOf(rs.getInt("type")),
                        rs.getLong("timestamp"), ReceiptProtocol.values()[rs.getInt("protocol")]), messageKey);
    }
}
