/*
 * Maps four account preferences to boolean entries in the preference namespace. storeAccountRecord
 * writes all four from a synced record, and getPreferences reads them back.
 */
package io.pelvilin.clientdata.keyvalue;

import io.pelvilin.clientdata.SqliteStorageBean;
import org.whispersystems.signalservice.internal.storage.AccountRecord;

/** Settings: account preferences synced through the storage service, and local flags such as "proxy.use". */
public class PreferenceValues extends KeyValues {

    public PreferenceValues(SqliteStorageBean bean) {
        super(bean, "preference");
    }

    public Preferences getPreferences() {
        // Until storeAccountRecord has run, read receipts, typing indicators and link previews
        // default to on, and sealed sender indicators default to off.
        return new Preferences(getBoolean("readReceipts", true), getBoolean("typingIndicators", true),
                getBoolean("sealedSenderIndicators", false), getBoolean("linkPreviews", true));
    }

    public void storeAccountRecord(AccountRecord r) {
        putBoolean("readReceipts", r.getReadReceipts());
        putBoolean("typingIndicators", r.getTypingIndicators());
        putBoolean("sealedSenderIndicators", r.getSealedSenderIndicators());
        putBoolean("linkPreviews", r.getLinkPreviews());
    }
}
