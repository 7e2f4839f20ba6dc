/*
 * Persists v2 groups in chatGroups and ties each one to a GROUP recipient created with it.
 * createGroup is the idempotent entry point, keyed by master key bytes. createOrUpdate and
 * updateWithAvatar both go through it and then overwrite columns; updateWithAvatar also creates
 * users for member ACIs not yet known. Members are kept as one delimited text column, so addMember
 * and removeMember read the list, change it and write it back. Multi-step methods hold the bean's
 * monitor, which the inherited calls re-enter, so no other DataAccess call on the same bean
 * interleaves.
 */
package io.pelvilin.clientdata.group;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.clientdata.user.UserKey;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.zkgroup.groups.GroupIdentifier;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.storageservice.protos.groups.local.DecryptedGroup;
import org.signal.storageservice.protos.groups.local.DecryptedMember;
import org.whispersystems.signalservice.api.storage.StorageId;
import org.whispersystems.signalservice.internal.storage.GroupV2Record;

public class GroupData extends DataAccess {

    public GroupData(SqliteStorageBean bean) {
        super(bean);
    }

    /** The group with this master key, created (with its GROUP recipient and channel) if it is new. */
    public GroupKey createGroup(byte[] masterKeyBytes) {
        // Holding the lock across the lookup and the insert stops two callers from inserting the
        // same master key twice.
        synchronized (bean) {
            GroupRecord g = getGroupByMasterKeyBytes(masterKeyBytes).orElse(null);
            if (g != null) {
                return g.key();
            }
            GroupKey key = new GroupKey();
            // members starts as '', which conv reads as an empty list. title is not set here, so
            // the group counts as unknown until its state is stored. distributionId is a random
            // UUID stored as text.
            update("INSERT INTO chatGroups (key, recipient, masterKeyBytes, distributionId, members) VALUES (?, ?, ?, ?, '')",
                    key, bean.getRecipientData().createRecipient(RecipientRecord.Type.GROUP), masterKeyBytes,
                    UUID.randomUUID());
            return key;
        }
    }

    /** Stores a storage-service group record: the group, its storage id and blocked/muted state. */
    public GroupKey createOrUpdate(StorageId storageId, GroupV2Record record) {
        synchronized (bean) {
            // For a known master key this returns the existing group without inserting.
            GroupKey key = createGroup(record.getMasterKey().toByteArray());
            // Re-reads the group to reach its recipient key for the blocked and mute updates.
            RecipientKey r = findByKey(key).recipient().key();
            set(key, "storageId", storageId == null ? null : storageId.getRaw());
            bean.getRecipientData().setBlocked(r, record.getBlocked());
            bean.getRecipientData().setMuteUntil(r, record.getMutedUntilTimestamp());
            return key;
        }
    }

    public List<GroupRecord> findAll() throws SQLException {
        return all(GroupRecord.class, "chatGroups");
    }

    public GroupRecord findByKey(GroupKey key) {
        return one(GroupRecord.class, "chatGroups WHERE key = ?", key);
    }

    public Optional<GroupRecord> getGroupByGroupIdentifier(GroupIdentifier id) {
        // Loads every group and derives each identifier from its master key, so the cost grows
        // with the number of groups; empty when none matches.
        return all(GroupRecord.class, "chatGroups").stream().filter(g -> Arrays.equals(g.getGroupIdentifier().serialize(), id.serialize())).findFirst();
    }

    public Optional<GroupRecord> getGroupByMasterKeyBytes(byte[] masterKeyBytes) {
        return Optional.ofNullable(one(GroupRecord.class, "chatGroups WHERE masterKeyBytes = ?", masterKeyBytes));
    }

    public GroupRecord getGroupByRecipientKey(RecipientKey recipientKey) {
        return one(GroupRecord.class, "chatGroups WHERE recipient = ?", recipientKey);
    }

    /** Stores the fetched group state and avatar file (null: none); members we do not know yet become users. */
    public void updateWithAvatar(GroupMasterKey masterKey, DecryptedGroup group, String avatarPath) {
        synchronized (bean) {
            GroupKey key = createGroup(masterKey.serialize());
            // Overwrites the stored state with the fetched one on every call.
            update("UPDATE chatGroups SET title = ?, description = ?, avatarPath = ?, revision = ?, disappearingTimer = ? "
                    + "WHERE key = ?", group.getTitle(), group.getDescription(), avatarPath, group.getRevision(),
                    group.getDisappearingMessagesTimer().getDuration(), key);
            List<MembershipRecord> members = new ArrayList<>();
            for (DecryptedMember m : group.getMembersList()) {
                byte[] b = m.getAciBytes().toByteArray();
                ServiceId.Aci aci;
                try {
                    // A 17-byte value is parsed in fixed-width form and any other length as plain
                    // binary; a result that is not an Aci fails the cast.
                    aci = (ServiceId.Aci) (b.length == 17 ? ServiceId.parseFromFixedWidthBinary(b) : ServiceId.parseFromBinary(b));
                } catch (ServiceId.InvalidServiceIdException ex) {
                    // The columns updated above stay written when a member cannot be parsed.
                    throw new IllegalArgumentException(ex);
                }
                UserDbRecord user = bean.getUserData().findByAci(aci);
                if (user == null) {
                    // An unknown member becomes a user known only by ACI.
                    user = bean.getUserData().createUser(aci, null, null);
                }
                // The group only fills in a missing profile key; a known key is never overwritten.
                if (user.profileKey() == null && !m.getProfileKey().isEmpty()) {
                    bean.getUserData().setProfileKey(user.key(), m.getProfileKey().toByteArray());
                }
                // The proto role number indexes the enum: 0 UNKNOWN, 1 DEFAULT, 2 ADMINISTRATOR.
                members.add(new MembershipRecord(user.key(), MembershipRecord.Role.values()[m.getRoleValue()]));
            }
            // The list is replaced wholesale, so members absent from the fetched state are
            // dropped.
            setMembers(key, members);
        }
    }

    public void setMembers(GroupKey key, List<MembershipRecord> members) {
        set(key, "members", members);
    }

    /**
     * The existing entry for the same user is removed first, so a role change from DEFAULT to
     * ADMINISTRATOR leaves one entry. This edits the ArrayList that conv builds.
     */
    public void addMember(GroupKey key, MembershipRecord member) {
        synchronized (bean) {
            List<MembershipRecord> l = findByKey(key).members();
            l.removeIf(m -> m.userKey().equals(member.userKey()));
            l.add(member);
            setMembers(key, l);
        }
    }

    /**
     * Removing a non-member writes the unchanged list back.
     */
    public void removeMember(GroupKey key, UserKey userKey) {
        synchronized (bean) {
            List<MembershipRecord> l = findByKey(key).members();
            l.removeIf(m -> m.userKey().equals(userKey));
            setMembers(key, l);
        }
    }

    /**
     * The column name is spliced into the SQL text; the value and key are bound.
     */
    private void set(GroupKey key, String column, Object value) {
        update("UPDATE chatGroups SET " + column + " = ? WHERE key = ?", value, key);
    }

    public void setTitle(GroupKey key, String title) {
        set(key, "title", title);
    }

    public void setDescription(GroupKey key, String description) {
        set(key, "description", description);
    }

    public void setAvatarPath(GroupKey key, String avatarPath) {
        set(key, "avatarPath", avatarPath);
    }

    public void setRevision(GroupKey key, int revision) {
        set(key, "revision", revision);
    }

    public void setDisappearingTimer(GroupKey key, int seconds) {
        set(key, "disappearingTimer", seconds);
    }
}
