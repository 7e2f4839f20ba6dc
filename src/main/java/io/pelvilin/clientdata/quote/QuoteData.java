/*
 * Stores quotes, each tied to the message that contains it. A quote can be found by that message,
 * and the table can be read in chunks.
 */
package io.pelvilin.clientdata.quote;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.message.MessageKey;
import java.util.List;

public class QuoteData extends DataAccess {

    public QuoteData(SqliteStorageBean bean) {
        super(bean);
    }

    public void addQuote(QuoteRecord q) {
        insert("quotes", q);
    }

    public QuoteRecord findQuoteByMessageKey(MessageKey messageKey) {
        return one(QuoteRecord.class, "quotes WHERE messageKey = ?", messageKey);
    }

    public List<QuoteRecord> getChunk(int offset, int max) {
        // SQL takes LIMIT before OFFSET, so max and offset are passed in that order. Example:
        // getChunk(100, 50) returns up to 50 rows after skipping 100.
        return all(QuoteRecord.class, "quotes LIMIT ? OFFSET ?", max, offset);
    }
}
