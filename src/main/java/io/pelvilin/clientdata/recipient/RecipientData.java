/*
 * Creates recipients, each together with its channel, and updates their per-conversation settings:
 * blocked, hidden, mute time, message expiry and its timer version.
 */
package io.pelvilin.clientdata.recipient;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.channel.ChannelKey;

public class RecipientData extends DataAccess {

    public RecipientData(SqliteStorageBean bean) {
        super(bean);
    }

    public RecipientKey createRecipient(RecipientRecord.Type type) {
        RecipientKey key = new RecipientKey();
        // Inserts the recipient row before the channel that references it by key, so each
        // recipient made here gets exactly one channel.
        update("INSERT INTO recipients (key, type) VALUES (?, ?)", key, type);
        update("INSERT INTO channels (key, recipient) VALUES (?, ?)", new ChannelKey(), key);
        return key;
    }

    public RecipientRecord findByKey(RecipientKey key) {
        return one(RecipientRecord.class, "recipients WHERE key = ?", key);
    }

    private void set(RecipientKey key, String column, Object value) {
        // The column name goes into the SQL text, so it must name a column of recipients. Here it
        // is always one of the literals below.
        update("UPDATE recipients SET " + column + " = ? WHERE key = ?", value, key);
    }

    public void setBlocked(RecipientKey key, boolean blocked) {
        set(key, "blocked", blocked);
    }

    public void setHidden(RecipientKey key, boolean hidden) {
        set(key, "hidden", hidden);
    }

    public void setMuteUntil(RecipientKey key, long muteUntil) {
        set(key, "muteUntil", muteUntil);
    }

    /**
     * Stores the expiry as seconds, as the parameter name states.
     */
    public void setExpireMessages(RecipientKey key, int seconds) {
        set(key, "expireMessages", seconds);
    }

    public void setExpireTimerVersion(RecipientKey key, int version) {
        set(key, "expireTimerVersion", version);
    }
}
