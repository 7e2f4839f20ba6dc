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
import java.util.logging.Logger;

import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.api.storage.StorageId;
import org.whispersystems.signalservice.internal.storage.AccountRecord;
import org.whispersystems.signalservice.internal.storage.ContactRecord;

/**
 * Users as the client sees them, over the users and recipients tables.
 */
public class UserService {

    private static final Logger LOG = Logger.getLogger(UserService.class.getName());

    private final RecipientData recipientData;
    private final UserData userData;

    /** Badges and avatars are not kept per user yet, so badgeData and avatarHelper are not used. */
    public UserService(BadgeData badgeData, RecipientData recipientData, UserData userData, AvatarHelper avatarHelper) {
        this.recipientData = recipientData;
        this.userData = userData;
    }

    public List<UserRecord> getAllUsers() {
        return userData.findAll().stream().map(this::toUserRecord).toList();
    }

    public UserRecord getUserByUserKey(UserKey key) {
        return toUserRecord(userData.findByKey(key));
    }

    public UserRecord getUserByRecipientKey(RecipientKey recipientKey) {
        return toUserRecord(userData.findByRecipientKey(recipientKey));
    }

    public Optional<UserRecord> getOptionalUserByServiceId(ServiceId serviceId) {
        return Optional.ofNullable(toUserRecord(userData.getUserForServiceId(serviceId)));
    }

    /**
     * The user with this service id; a new user, with recipient and channel, when we did not know it.
     */
    public synchronized UserRecord getUserByServiceId(ServiceId serviceId) {
        if (serviceId == null) {
            return null;
        }
        UserDbRecord user = userData.getUserForServiceId(serviceId);
        if (user == null) {
            LOG.info("New user " + serviceId.toServiceIdString());
            user = serviceId instanceof ServiceId.Aci aci ? userData.createUser(aci, null, null)
                    : userData.createUser(null, (ServiceId.Pni) serviceId, null);
        }
        return toUserRecord(user);
    }

    /**
     * Stores our own user after registration or linking, and marks it as self.
     */
    public synchronized void storePniVerified(ServiceId.Aci aci, ServiceId.Pni pni, String number, byte[] profileKey) {
        UserDbRecord user = userData.findByAci(aci);
        if (user == null) {
            user = userData.createUser(aci, pni, number);
        } else {
            userData.setPni(user.key(), pni);
            userData.setNumber(user.key(), number);
        }
        if (profileKey != null) {
            userData.setProfileKey(user.key(), profileKey);
        }
        userData.setSelf(user.key());
    }

    /**
     * Creates or updates the user a storage-service contact record describes.
     */
    public synchronized UserRecord storeContactRecord(StorageId storageId, ContactRecord contact) {
        ServiceId.Aci aci = contact.getAci().isEmpty() ? null : new ServiceId.Aci(UUID.fromString(contact.getAci()));
        ServiceId.Pni pni = contact.getPni().isEmpty() ? null : new ServiceId.Pni(UUID.fromString(contact.getPni()));
        String number = contact.getE164().isEmpty() ? null : contact.getE164();
        UserDbRecord user = aci != null ? userData.findByAci(aci) : userData.findByPni(pni);
        if (user == null) {
            user = userData.createUser(aci, pni, number);
        }
        UserKey key = user.key();
        if (pni != null) {
            userData.setPni(key, pni);
        }
        if (number != null) {
            userData.setNumber(key, number);
        }
        if (!contact.getProfileKey().isEmpty()) {
            userData.setProfileKey(key, contact.getProfileKey().toByteArray());
        }
        if (!contact.getGivenName().isEmpty() || !contact.getFamilyName().isEmpty()) {
            userData.setProfileName(key, contact.getGivenName(), contact.getFamilyName());
        }
        if (!contact.getUsername().isEmpty()) {
            userData.setUsername(key, contact.getUsername());
        }
        userData.setStorageId(key, storageId.getRaw());
        recipientData.setBlocked(user.recipientKey(), contact.getBlocked());
        recipientData.setHidden(user.recipientKey(), contact.getHidden());
        recipientData.setMuteUntil(user.recipientKey(), contact.getMutedUntilTimestamp());
        return getUserByUserKey(key);
    }

    /**
     * Updates our own user from the storage-service account record.
     */
    public synchronized void storeAccountRecord(StorageId storageId, UserKey self, AccountRecord account) {
        if (!account.getProfileKey().isEmpty()) {
            userData.setProfileKey(self, account.getProfileKey().toByteArray());
        }
        userData.setProfileName(self, account.getGivenName(), account.getFamilyName());
        userData.setUsername(self, account.getUsername().isEmpty() ? null : account.getUsername());
        if (!account.getE164().isEmpty()) {
            userData.setNumber(self, account.getE164());
        }
        userData.setStorageId(self, storageId.getRaw());
    }

    private UserRecord toUserRecord(UserDbRecord db) {
        if (db == null) {
            return null;
        }
        SealedSenderMode[] modes = SealedSenderMode.values();
        int mode = db.sealedSenderMode();
        return new UserRecord(db.key(), recipientData.findByKey(db.recipientKey()), db.aci(), db.pni(), db.number(),
                db.givenName(), db.familyName(), db.about(), db.aboutEmoji(), db.profileKey(), db.avatarPath(),
                db.username(), mode >= 0 && mode < modes.length ? modes[mode] : SealedSenderMode.UNKNOWN, db.self());
    }
}
