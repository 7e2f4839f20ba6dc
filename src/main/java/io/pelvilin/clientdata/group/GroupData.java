package io.pelvilin.clientdata.group;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.clientdata.user.UserKey;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.groups.GroupIdentifier;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.signal.storageservice.protos.groups.local.DecryptedGroup;
import org.signal.storageservice.protos.groups.local.DecryptedMember;
import org.whispersystems.signalservice.api.storage.StorageId;
import org.whispersystems.signalservice.internal.storage.GroupV2Record;

public class GroupData extends DataAccess {

    private static final String SELECT = "SELECT * FROM chat_groups ";

    public GroupData(SqliteStorageBean bean) {
        super(bean);
    }

    /**
     * Creates the group with this master key (with its GROUP recipient and channel) if it is new.
     */
    public GroupKey createGroup(byte[] masterKeyBytes) {
        synchronized (bean) {
            GroupRecord existing = getGroupByMasterKeyBytes(masterKeyBytes).orElse(null);
            if (existing != null) {
                return existing.key();
            }
            GroupMasterKey masterKey;
            try {
                masterKey = new GroupMasterKey(masterKeyBytes);
            } catch (InvalidInputException ex) {
                throw new IllegalArgumentException(ex);
            }
            byte[] groupId = GroupSecretParams.deriveFromMasterKey(masterKey).getPublicParams().getGroupIdentifier().serialize();
            GroupKey key = new GroupKey();
            RecipientRecord recipient = bean.getRecipientData().createRecipient(RecipientRecord.Type.GROUP);
            update("INSERT INTO chat_groups (id, recipient_key, master_key, group_id, distribution_id) VALUES (?, ?, ?, ?, ?)",
                    key, recipient.key(), masterKeyBytes, groupId, UUID.randomUUID());
            return key;
        }
    }

    /**
     * Stores a group record from the storage service: creates the group if needed, keeps its storage id and
     * blocked/muted state.
     */
    public GroupKey createOrUpdate(StorageId storageId, GroupV2Record record) {
        synchronized (bean) {
            GroupKey key = createGroup(record.getMasterKey().toByteArray());
            GroupRecord group = findByKey(key);
            update("UPDATE chat_groups SET storage_id = ? WHERE id = ?", storageId == null ? null : storageId.getRaw(), key);
            bean.getRecipientData().setBlocked(group.recipient().key(), record.getBlocked());
            bean.getRecipientData().setMuteUntil(group.recipient().key(), record.getMutedUntilTimestamp());
            return key;
        }
    }

    public List<GroupRecord> findAll() throws SQLException {
        return queryChecked(SELECT + "ORDER BY rowid", this::map);
    }

    public GroupRecord findByKey(GroupKey key) {
        return queryOne(SELECT + "WHERE id = ?", this::map, key);
    }

    public Optional<GroupRecord> getGroupByGroupIdentifier(GroupIdentifier groupIdentifier) {
        return Optional.ofNullable(queryOne(SELECT + "WHERE group_id = ?", this::map, groupIdentifier.serialize()));
    }

    public Optional<GroupRecord> getGroupByMasterKeyBytes(byte[] masterKeyBytes) {
        return Optional.ofNullable(queryOne(SELECT + "WHERE master_key = ?", this::map, masterKeyBytes));
    }

    /**
     * The group of this recipient, or null when the recipient is no group.
     */
    public GroupRecord getGroupByRecipientKey(RecipientKey recipientKey) {
        return queryOne(SELECT + "WHERE recipient_key = ?", this::map, recipientKey);
    }

    /**
     * Stores the fetched group state: title, description, revision, timer, members and the avatar file
     * (null when the group has no avatar). Members we do not know yet become users.
     */
    public void updateWithAvatar(GroupMasterKey masterKey, DecryptedGroup group, String avatarPath) {
        synchronized (bean) {
            GroupKey key = createGroup(masterKey.serialize());
            update("UPDATE chat_groups SET title = ?, description = ?, avatar_path = ?, revision = ?, "
                    + "disappearing_timer = ? WHERE id = ?", group.getTitle(), group.getDescription(), avatarPath,
                    group.getRevision(), group.getDisappearingMessagesTimer().getDuration(), key);
            List<MembershipRecord> members = new ArrayList<>();
            for (DecryptedMember m : group.getMembersList()) {
                try {
                    byte[] b = m.getAciBytes().toByteArray();
                    ServiceId.Aci aci = (ServiceId.Aci) (b.length == 17 ? ServiceId.parseFromFixedWidthBinary(b)
                            : ServiceId.parseFromBinary(b));
                    UserDbRecord user = bean.getUserData().findByAci(aci);
                    if (user == null) {
                        user = bean.getUserData().createUser(aci, null, null);
                    }
                    if (user.profileKey() == null && !m.getProfileKey().isEmpty()) {
                        bean.getUserData().setProfileKey(user.key(), m.getProfileKey().toByteArray());
                    }
                    members.add(new MembershipRecord(user.key(), MembershipRecord.Role.values()[m.getRoleValue()]));
                } catch (ServiceId.InvalidServiceIdException | ClassCastException | ArrayIndexOutOfBoundsException ex) {
                    throw new IllegalArgumentException("Invalid group member", ex);
                }
            }
            setMembers(key, members);
        }
    }

    public void setMembers(GroupKey key, List<MembershipRecord> members) {
        synchronized (bean) {
            update("DELETE FROM group_members WHERE group_key = ?", key);
            members.forEach(m -> addMember(key, m));
        }
    }

    public void addMember(GroupKey key, MembershipRecord member) {
        update("INSERT OR REPLACE INTO group_members (group_key, user_key, role) VALUES (?, ?, ?)",
                key, member.userKey(), member.role());
    }

    public void removeMember(GroupKey key, UserKey userKey) {
        update("DELETE FROM group_members WHERE group_key = ? AND user_key = ?", key, userKey);
    }

    private void set(GroupKey key, String column, Object value) {
        update("UPDATE chat_groups SET " + column + " = ? WHERE id = ?", value, key);
    }

    public void setTitle(GroupKey key, String title) {
        set(key, "title", title);
    }

    public void setDescription(GroupKey key, String description) {
        set(key, "description", description);
    }

    public void setAvatarPath(GroupKey key, String avatarPath) {
        set(key, "avatar_path", avatarPath);
    }

    public void setRevision(GroupKey key, int revision) {
        set(key, "revision", revision);
    }

    public void setDisappearingTimer(GroupKey key, int seconds) {
        set(key, "disappearing_timer", seconds);
    }

    private GroupRecord map(ResultSet rs) throws SQLException {
        GroupKey key = key(rs, "id", GroupKey::new);
        List<MembershipRecord> members = query("SELECT user_key, role FROM group_members WHERE group_key = ? ORDER BY rowid",
                r -> new MembershipRecord(new UserKey(r.getString(1)), MembershipRecord.Role.values()[r.getInt(2)]), key);
        return new GroupRecord(key, bean.getRecipientData().findByKey(key(rs, "recipient_key", RecipientKey::new)),
                rs.getBytes("master_key"), rs.getString("title"), rs.getString("description"),
                rs.getString("avatar_path"), rs.getInt("revision"), rs.getInt("disappearing_timer"),
                uuid(rs, "distribution_id"), members, rs.getBytes("storage_id"));
    }
}
