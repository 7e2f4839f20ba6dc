package io.pelvilin.clientdata.user;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import org.signal.libsignal.protocol.ServiceId;

public class UserData extends DataAccess {

    private static final String SELECT = "SELECT * FROM users ";

    public UserData(SqliteStorageBean bean) {
        super(bean);
    }

    /**
     * Creates the user with its CONTACT recipient and channel. aci or pni may be null, not both.
     */
    public UserDbRecord createUser(ServiceId.Aci aci, ServiceId.Pni pni, String number) {
        UserKey key = new UserKey();
        synchronized (bean) {
            RecipientRecord recipient = bean.getRecipientData().createRecipient(RecipientRecord.Type.CONTACT);
            update("INSERT INTO users (id, recipient_key, aci, pni, number) VALUES (?, ?, ?, ?, ?)",
                    key, recipient.key(), aci, pni, number);
        }
        return findByKey(key);
    }

    public UserDbRecord findByKey(UserKey key) {
        return queryOne(SELECT + "WHERE id = ?", UserData::map, key);
    }

    public UserDbRecord findByAci(ServiceId.Aci aci) {
        return aci == null ? null : queryOne(SELECT + "WHERE aci = ?", UserData::map, aci);
    }

    public UserDbRecord findByPni(ServiceId.Pni pni) {
        return pni == null ? null : queryOne(SELECT + "WHERE pni = ?", UserData::map, pni);
    }

    /**
     * The user with this ACI or PNI, or null.
     */
    public UserDbRecord getUserForServiceId(ServiceId serviceId) {
        if (serviceId instanceof ServiceId.Aci aci) {
            return findByAci(aci);
        }
        return serviceId instanceof ServiceId.Pni pni ? findByPni(pni) : null;
    }

    public UserDbRecord findByRecipientKey(RecipientKey recipientKey) {
        return queryOne(SELECT + "WHERE recipient_key = ?", UserData::map, recipientKey);
    }

    public List<UserDbRecord> findAll() {
        return query(SELECT + "ORDER BY rowid", UserData::map);
    }

    private void set(UserKey key, String column, Object value) {
        update("UPDATE users SET " + column + " = ? WHERE id = ?", value, key);
    }

    public void setAci(UserKey key, ServiceId.Aci aci) {
        set(key, "aci", aci);
    }

    public void setPni(UserKey key, ServiceId.Pni pni) {
        set(key, "pni", pni);
    }

    public void setNumber(UserKey key, String number) {
        set(key, "number", number);
    }

    public void setProfileName(UserKey key, String givenName, String familyName) {
        update("UPDATE users SET given_name = ?, family_name = ? WHERE id = ?", givenName, familyName, key);
    }

    public void setAbout(UserKey key, String about, String aboutEmoji) {
        update("UPDATE users SET about = ?, about_emoji = ? WHERE id = ?", about, aboutEmoji, key);
    }

    public void setProfileKey(UserKey key, byte[] profileKey) {
        set(key, "profile_key", profileKey);
    }

    public void setAvatarPath(UserKey key, String avatarPath) {
        set(key, "avatar_path", avatarPath);
    }

    public void setUsername(UserKey key, String username) {
        set(key, "username", username);
    }

    public void setStorageId(UserKey key, byte[] storageId) {
        set(key, "storage_id", storageId);
    }

    /**
     * Marks this user as our own (and no other).
     */
    public void setSelf(UserKey key) {
        synchronized (bean) {
            update("UPDATE users SET is_self = 0 WHERE is_self = 1");
            set(key, "is_self", true);
        }
    }

    static UserDbRecord map(ResultSet rs) throws SQLException {
        try {
            String aci = rs.getString("aci");
            String pni = rs.getString("pni");
            return new UserDbRecord(key(rs, "id", UserKey::new), key(rs, "recipient_key", RecipientKey::new),
                    aci == null ? null : (ServiceId.Aci) ServiceId.parseFromString(aci),
                    pni == null ? null : (ServiceId.Pni) ServiceId.parseFromString(pni),
                    rs.getString("number"), rs.getString("given_name"), rs.getString("family_name"),
                    rs.getString("about"), rs.getString("about_emoji"), rs.getBytes("profile_key"),
                    rs.getString("avatar_path"), rs.getString("username"), rs.getInt("sealed_sender_mode"),
                    rs.getBytes("storage_id"), rs.getInt("is_self") != 0);
        } catch (ServiceId.InvalidServiceIdException ex) {
            throw new SQLException("Invalid service id stored", ex);
        }
    }
}
