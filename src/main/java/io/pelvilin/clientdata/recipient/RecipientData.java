package io.pelvilin.clientdata.recipient;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;

public class RecipientData extends DataAccess {

    public RecipientData(SqliteStorageBean bean) {
        super(bean);
    }

    /**
     * Creates a recipient and its channel.
     */
    public RecipientRecord createRecipient(RecipientRecord.Type type) {
        RecipientKey key = new RecipientKey();
        synchronized (bean) {
            update("INSERT INTO recipients (id, type) VALUES (?, ?)", key, type);
            bean.getChannelData().createChannel(key);
        }
        return findByKey(key);
    }

    public RecipientRecord findByKey(RecipientKey key) {
        return queryOne("SELECT * FROM recipients WHERE id = ?", rs -> new RecipientRecord(key,
                RecipientRecord.Type.values()[rs.getInt("type")], rs.getInt("blocked") != 0, rs.getInt("hidden") != 0,
                rs.getLong("mute_until"), rs.getInt("expire_messages"), rs.getInt("expire_timer_version")), key);
    }

    private void set(RecipientKey key, String column, Object value) {
        update("UPDATE recipients SET " + column + " = ? WHERE id = ?", value, key);
    }

    public void setBlocked(RecipientKey key, boolean blocked) {
        set(key, "blocked", blocked);
    }

    public void setHidden(RecipientKey key, boolean hidden) {
        set(key, "hidden", hidden);
    }

    public void setMuteUntil(RecipientKey key, long muteUntil) {
        set(key, "mute_until", muteUntil);
    }

    public void setExpireMessages(RecipientKey key, int seconds) {
        set(key, "expire_messages", seconds);
    }

    public void setExpireTimerVersion(RecipientKey key, int version) {
        set(key, "expire_timer_version", version);
    }
}
