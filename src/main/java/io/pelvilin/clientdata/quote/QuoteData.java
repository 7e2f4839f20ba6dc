package io.pelvilin.clientdata.quote;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.MessageKey;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class QuoteData extends DataAccess {

    public QuoteData(SqliteStorageBean bean) {
        super(bean);
    }

    public void addQuote(QuoteRecord q) {
        update("INSERT OR REPLACE INTO quotes (id, message_key, quoted_message_key, body, body_ranges, type) VALUES (?, ?, ?, ?, ?, ?)",
                q.key() == null ? new QuoteKey() : q.key(), q.messageKey(), q.quotedMessageKey(), q.body(),
                BodyRange.serialize(q.bodyRanges()), q.type() == null ? QuoteRecord.Type.NORMAL : q.type());
    }

    public QuoteRecord findQuoteByMessageKey(MessageKey messageKey) {
        return queryOne("SELECT * FROM quotes WHERE message_key = ?", QuoteData::map, messageKey);
    }

    /**
     * Up to max quotes, skipping the first offset ones (in insertion order).
     */
    public List<QuoteRecord> getChunk(int offset, int max) {
        return query("SELECT * FROM quotes ORDER BY rowid LIMIT ? OFFSET ?", QuoteData::map, max, offset);
    }

    private static QuoteRecord map(ResultSet rs) throws SQLException {
        return new QuoteRecord(key(rs, "id", QuoteKey::new), key(rs, "message_key", MessageKey::new),
                key(rs, "quoted_message_key", MessageKey::new), rs.getString("body"),
                BodyRange.deserialize(rs.getString("body_ranges")), QuoteRecord.Type.values()[rs.getInt("type")]);
    }
}
