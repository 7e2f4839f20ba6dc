package io.pelvilin.clientdata.keyvalue;

import io.pelvilin.clientdata.SqliteStorageBean;
import org.whispersystems.signalservice.internal.storage.AccountRecord;

/**
 * Settings: the account preferences synced through the storage service, and local flags such as "proxy.use".
 */
public class PreferenceValues extends KeyValues {

    private static final String READ_RECEIPTS = "readReceipts";
    private static final String TYPING_INDICATORS = "typingIndicators";
    private static final String SEALED_SENDER_INDICATORS = "sealedSenderIndicators";
    private static final String LINK_PREVIEWS = "linkPreviews";

    public PreferenceValues(SqliteStorageBean bean) {
        super(bean, "preference");
    }

    public Preferences getPreferences() {
        return new Preferences(getBoolean(READ_RECEIPTS, true), getBoolean(TYPING_INDICATORS, true),
                getBoolean(SEALED_SENDER_INDICATORS, false), getBoolean(LINK_PREVIEWS, true));
    }

    public void storeAccountRecord(AccountRecord record) {
        putBoolean(READ_RECEIPTS, record.getReadReceipts());
        putBoolean(TYPING_INDICATORS, record.getTypingIndicators());
        putBoolean(SEALED_SENDER_INDICATORS, record.getSealedSenderIndicators());
        putBoolean(LINK_PREVIEWS, record.getLinkPreviews());
    }
}
