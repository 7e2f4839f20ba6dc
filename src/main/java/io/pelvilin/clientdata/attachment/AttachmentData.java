/*
 * Stores message attachments in the attachments table. addAttachment writes a whole new record
 * under a fresh random key. updateAttachment rewrites the pointer and location of one row. The
 * finders map rows back to AttachmentRecord.
 */
package io.pelvilin.clientdata.attachment;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.message.MessageKey;
import java.sql.SQLException;
import java.util.List;
import org.whispersystems.signalservice.internal.SignalServiceProtos.AttachmentPointer;

public class AttachmentData extends DataAccess {

    public AttachmentData(SqliteStorageBean bean) {
        super(bean);
    }

    /**
     * The key is generated here and returned, so the caller can update the same row later.
     */
    public AttachmentKey addAttachment(MessageKey messageKey, AttachmentPointer pointer, String location) {
        AttachmentKey key = new AttachmentKey();
        insert("attachments", new AttachmentRecord(key, messageKey, pointer, location));
        return key;
    }

    public void updateAttachment(AttachmentKey key, AttachmentPointer pointer, String location) {
        // The pointer is stored as protobuf bytes by db(); map() parses it back.
        update("UPDATE attachments SET pointer = ?, location = ? WHERE key = ?", pointer, location, key);
    }

    public List<AttachmentRecord> findAll() throws SQLException {
        return all(AttachmentRecord.class, "attachments");
    }

    public AttachmentRecord findByKey(AttachmentKey key) {
        return one(AttachmentRecord.class, "attachments WHERE key = ?", key);
    }

    public List<AttachmentRecord> findByMessageKey(MessageKey messageKey) {
        return all(AttachmentRecord.class, "attachments WHERE messageKey = ?", messageKey);
    }
}
