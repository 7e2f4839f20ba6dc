/*
 * Creates users and reads or updates their columns in the users table; each user points to a
 * CONTACT recipient made with it. Lookups go through find. Self handling ties the self flag to the
 * account's ACI, with creation and self selection both serialized on the storage bean.
 */
package io.pelvilin.clientdata.user;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import java.util.List;
import org.signal.libsignal.protocol.ServiceId;

public class UserData extends DataAccess {

    public UserData(SqliteStorageBean bean) {
        super(bean);
    }

    /** Creates the user with its CONTACT recipient and channel. */
    public UserDbRecord createUser(ServiceId.Aci aci, ServiceId.Pni pni, String number) {
        UserKey key = new UserKey();
        // Locks the shared bean so this insert doesn't interleave with setSelfAci, which takes the
        // same lock. Java monitors are reentrant, so setSelfAci can call createUser while holding
        // it.
        synchronized (bean) {
            // createRecipient runs while the arguments are evaluated, so the recipient and its
            // channel exist before the user row that references them.
            update("INSERT INTO users (key, recipientKey, aci, pni, number) VALUES (?, ?, ?, ?, ?)", key,
                    bean.getRecipientData().createRecipient(RecipientRecord.Type.CONTACT), aci, pni, number);
        }
        return findByKey(key);
    }

    private UserDbRecord find(String column, Object value) {
        // A null value returns null without querying, so findByAci(null) or findByKey(null) is
        // simply a miss.
        return value == null ? null : one(UserDbRecord.class, "users WHERE " + column + " = ?", value);
    }

    public UserDbRecord findByKey(UserKey key) {
        return find("key", key);
    }

    public UserDbRecord findByAci(ServiceId.Aci aci) {
        return find("aci", aci);
    }

    public UserDbRecord findByPni(ServiceId.Pni pni) {
        return find("pni", pni);
    }

    public UserDbRecord getUserForServiceId(ServiceId serviceId) {
        // Any ServiceId that is not an ACI is looked up in the pni column.
        return find(serviceId instanceof ServiceId.Aci ? "aci" : "pni", serviceId);
    }

    public UserDbRecord findByRecipientKey(RecipientKey recipientKey) {
        return find("recipientKey", recipientKey);
    }

    public List<UserDbRecord> findAll() {
        return all(UserDbRecord.class, "users");
    }

    private void set(UserKey key, String column, Object value) {
        // Like RecipientData.set, puts the column name into the SQL text; every caller passes a
        // fixed literal.
        update("UPDATE users SET " + column + " = ? WHERE key = ?", value, key);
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
        set(key, "givenName", givenName);
        set(key, "familyName", familyName);
    }

    public void setAbout(UserKey key, String about, String aboutEmoji) {
        set(key, "about", about);
        set(key, "aboutEmoji", aboutEmoji);
    }

    public void setProfileKey(UserKey key, byte[] profileKey) {
        set(key, "profileKey", profileKey);
    }

    public void setAvatarPath(UserKey key, String avatarPath) {
        set(key, "avatarPath", avatarPath);
    }

    public void setUsername(UserKey key, String username) {
        set(key, "username", username);
    }

    public void setStorageId(UserKey key, byte[] storageId) {
        set(key, "storageId", storageId);
    }

    /** Marks this user as our own (and no other). */
    public void setSelf(UserKey key) {
        // The comparison yields 1 for the matching row and 0 for all others, so one statement also
        // clears the previous self.
        update("UPDATE users SET self = (key = ?)", key);
    }

    /** Keeps our own user on the account's ACI: the self user follows a new ACI, or is made for the first one. */
    public void setSelfAci(ServiceId.Aci aci) {
        synchronized (bean) {
            // Only the row flagged self counts here.
            UserDbRecord self = one(UserDbRecord.class, "users WHERE self = 1");
            if (self != null) {
                setAci(self.key(), aci);
            } else {
                // For the first ACI, creates a new user with no PNI or number and then flags it as
                // self.
                setSelf(createUser(aci, null, null).key());
            }
        }
    }
}
