/*
 * Appends receipt records, stored with their own key as given, and lists the receipts for one
 * message in timestamp order.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;
import java.util.List;

public class ReceiptData extends DataAccess {

    public ReceiptData(SqliteStorageBean bean) {
        super(bean);
    }

    public void addReceipt(ReceiptDbRecord r) {
        insert("receipts", r);
    }

    public List<ReceiptDbRecord> findByMessageKey(MessageKey messageKey) {
        return all(ReceiptDbRecord.class, "receipts WHERE messageKey = ? ORDER BY timestamp", messageKey);
    }
}
