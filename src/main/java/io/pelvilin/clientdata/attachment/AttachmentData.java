package io.pelvilin.clientdata.attachment;

import com.google.protobuf.InvalidProtocolBufferException;
import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.message.MessageKey;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

public class AttachmentData extends DataAccess {

    public AttachmentData(SqliteStorageBean bean) {
        super(bean);
    }

    public AttachmentKey addAttachment(MessageKey messageKey, SignalServiceProtos.AttachmentPointer pointer, String location) {
        AttachmentKey key = new AttachmentKey();
        update("INSERT INTO attachments (id, message_key, pointer, location) VALUES (?, ?, ?, ?)",
                key, messageKey, pointer.toByteArray(), location);
        return key;
    }

    public AttachmentRecord findByKey(AttachmentKey key) {
        return queryOne("SELECT * FROM attachments WHERE id = ?", AttachmentData::map, key);
    }

    public List<AttachmentRecord> findByMessageKey(MessageKey messageKey) {
        return query("SELECT * FROM attachments WHERE message_key = ? ORDER BY rowid", AttachmentData::map, messageKey);
    }

    public void updateAttachment(AttachmentKey key, SignalServiceProtos.AttachmentPointer pointer, String location) {
        update("UPDATE attachments SET pointer = ?, location = ? WHERE id = ?", pointer.toByteArray(), location, key);
    }

    public void delete(AttachmentKey key) {
        update("DELETE FROM attachments WHERE id = ?", key);
    }

    private static AttachmentRecord map(ResultSet rs) throws SQLException {
        try {
            return new AttachmentRecord(key(rs, "id", AttachmentKey::new), key(rs, "message_key", MessageKey::new),
                    SignalServiceProtos.AttachmentPointer.parseFrom(rs.getBytes("pointer")), rs.getString("location"));
        } catch (InvalidProtocolBufferException ex) {
            throw new SQLException("Invalid stored attachment pointer", ex);
        }
    }

    public List<AttachmentRecord> findAll() throws SQLException {
        return queryChecked("SELECT * FROM attachments ORDER BY rowid", AttachmentData::map);
    }
}
