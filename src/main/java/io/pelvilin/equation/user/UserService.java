/*
 * Turns UserDbRecord rows from UserData into UserRecords, each with its RecipientRecord from
 * RecipientData attached. The store methods merge storage-service contact and account records into
 * those two stores. Methods that write are synchronized on the service instance, so in
 * getUserByServiceId and update a lookup and the insert that follows it cannot be interleaved by
 * another thread using the same service.
 */
package io.pelvilin.equation.user;

import io.pelvilin.clientdata.badge.BadgeData;
import io.pelvilin.clientdata.recipient.RecipientData;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserData;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.util.AvatarHelper;
import io.pelvilin.equation.util.UnidentifiedAccessUtil.SealedSenderMode;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.api.storage.StorageId;
import org.whispersystems.signalservice.internal.storage.AccountRecord;
import org.whispersystems.signalservice.internal.storage.ContactRecord;

public class UserService {

    private final RecipientData recipients;
    private final UserData users;

    public UserService(BadgeData badgeData, RecipientData recipients, UserData users, AvatarHelper avatarHelper) {
        this.recipients = recipients;
        this.users = users;
    }

    public List<UserRecord> getAllUsers() {
        // Re-reads every user on each call and does one recipient lookup per user.
        return users.findAll().stream().map(this::toUserRecord).toList();
    }

    public UserRecord getUserByUserKey(UserKey key) {
        return toUserRecord(users.findByKey(key));
    }

    public UserRecord getUserByRecipientKey(RecipientKey key) {
        return toUserRecord(users.findByRecipientKey(key));
    }

    public Optional<UserRecord> getOptionalUserByServiceId(ServiceId id) {
        // Unlike getUserByServiceId, this never creates a row: an unknown id gives an empty
        // Optional.
        return Optional.ofNullable(toUserRecord(users.getUserForServiceId(id)));
    }

    // Creates user, recipient and channel for an unknown service id.
    public synchronized UserRecord getUserByServiceId(ServiceId id) {
        UserDbRecord u = id == null ? null : users.getUserForServiceId(id);
        // A null id gives null. An unknown ACI creates a user with only the ACI, and any other id
        // is cast to Pni and creates a user with only the PNI.
        return id == null ? null : toUserRecord(u != null ? u : id instanceof ServiceId.Aci aci ? users.createUser(aci, null, null)
                : users.createUser(null, (ServiceId.Pni) id, null));
    }

    /**
     * Records the account's own identifiers and then marks that user as self.
     */
    public synchronized void storePniVerified(ServiceId.Aci aci, ServiceId.Pni pni, String number, byte[] profileKey) {
        UserKey key = update(aci, pni, number);
        if (profileKey != null) {
            users.setProfileKey(key, profileKey);
        }
        users.setSelf(key);
    }

    private UserKey update(ServiceId.Aci aci, ServiceId.Pni pni, String number) {
        // The lookup is by ACI when one is given, and by PNI otherwise. A found row gets the PNI
        // and number overwritten only when they are non-null, and its ACI is never changed; a new
        // row gets all three.
        UserDbRecord u = aci != null ? users.findByAci(aci) : users.findByPni(pni);
        if (u == null) {
            return users.createUser(aci, pni, number).key();
        }
        if (pni != null) {
            users.setPni(u.key(), pni);
        }
        if (number != null) {
            users.setNumber(u.key(), number);
        }
        return u.key();
    }

    public synchronized UserRecord storeContactRecord(StorageId storageId, ContactRecord c) {
        // Protobuf gives empty strings for absent fields, and these map to null here. A malformed
        // UUID string makes UUID.fromString throw IllegalArgumentException.
        UserKey key = update(c.getAci().isEmpty() ? null : new ServiceId.Aci(UUID.fromString(c.getAci())),
                c.getPni().isEmpty() ? null : new ServiceId.Pni(UUID.fromString(c.getPni())), c.getE164().isEmpty() ? null : c.getE164());
        if (!c.getProfileKey().isEmpty()) {
            users.setProfileKey(key, c.getProfileKey().toByteArray());
        }
        // An empty name on the contact leaves the stored name alone. If only one part is empty,
        // that empty string is still written.
        if (!c.getGivenName().isEmpty() || !c.getFamilyName().isEmpty()) {
            users.setProfileName(key, c.getGivenName(), c.getFamilyName());
        }
        if (!c.getUsername().isEmpty()) {
            users.setUsername(key, c.getUsername());
        }
        users.setStorageId(key, storageId.getRaw());
        // The recipient key is read back from the row because update may have just created it.
        RecipientKey r = users.findByKey(key).recipientKey();
        // Blocked, hidden and mute-until are always written, so false or 0 on the contact resets
        // them.
        recipients.setBlocked(r, c.getBlocked());
        recipients.setHidden(r, c.getHidden());
        recipients.setMuteUntil(r, c.getMutedUntilTimestamp());
        // Read again so the result reflects every write above.
        return getUserByUserKey(key);
    }

    public synchronized void storeAccountRecord(StorageId storageId, UserKey self, AccountRecord a) {
        if (!a.getProfileKey().isEmpty()) {
            users.setProfileKey(self, a.getProfileKey().toByteArray());
        }
        // Unlike contacts, the account record always overwrites the name, and an empty username
        // clears the stored one.
        users.setProfileName(self, a.getGivenName(), a.getFamilyName());
        users.setUsername(self, a.getUsername().isEmpty() ? null : a.getUsername());
        if (!a.getE164().isEmpty()) {
            users.setNumber(self, a.getE164());
        }
        users.setStorageId(self, storageId.getRaw());
    }

    private UserRecord toUserRecord(UserDbRecord u) {
        // The sealed-sender mode is stored as an enum ordinal: 0 is UNKNOWN, 1 DISABLED, 2
        // ENABLED, 3 UNRESTRICTED. Reordering the enum changes the meaning of stored values, and
        // an out-of-range value throws ArrayIndexOutOfBoundsException.
        return u == null ? null : new UserRecord(u.key(), recipients.findByKey(u.recipientKey()), u.aci(), u.pni(), u.number(),
                u.givenName(), u.familyName(), u.about(), u.aboutEmoji(), u.profileKey(), u.avatarPath(), u.username(),
                SealedSenderMode.values()[u.sealedSenderMode()], u.self());
    }
}
