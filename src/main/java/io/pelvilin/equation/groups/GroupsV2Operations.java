package io.pelvilin.equation.groups;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import java.util.List;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.VerificationFailedException;
import org.signal.libsignal.zkgroup.groups.ClientZkGroupCipher;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.signal.libsignal.zkgroup.groups.ProfileKeyCiphertext;
import org.signal.libsignal.zkgroup.groups.UuidCiphertext;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;
import org.signal.storageservice.protos.groups.AccessControl;
import org.signal.storageservice.protos.groups.Group;
import org.signal.storageservice.protos.groups.GroupAttributeBlob;
import org.signal.storageservice.protos.groups.GroupChange;
import org.signal.storageservice.protos.groups.Member;
import org.signal.storageservice.protos.groups.local.DecryptedGroup;
import org.signal.storageservice.protos.groups.local.DecryptedGroupChange;
import org.signal.storageservice.protos.groups.local.DecryptedMember;
import org.signal.storageservice.protos.groups.local.DecryptedModifyMemberRole;
import org.signal.storageservice.protos.groups.local.DecryptedString;
import org.signal.storageservice.protos.groups.local.DecryptedTimer;
import org.whispersystems.signalservice.api.groupsv2.InvalidGroupStateException;

/**
 * Encrypts and decrypts group state and changes with a group's zkgroup secret params. Member ids are
 * UuidCiphertexts, profile keys ProfileKeyCiphertexts, title/timer/description/avatar GroupAttributeBlobs
 * encrypted as zkgroup blobs.
 */
public final class GroupsV2Operations {

    private final ClientZkOperations zkOperations;
    private final int maxGroupSize;

    public GroupsV2Operations(ClientZkOperations zkOperations, int maxGroupSize) {
        this.zkOperations = zkOperations;
        this.maxGroupSize = maxGroupSize;
    }

    public ClientZkOperations getZkOperations() {
        return zkOperations;
    }

    public GroupOperations forGroup(GroupSecretParams groupSecretParams) {
        return new GroupOperations(groupSecretParams);
    }

    public final class GroupOperations {

        private final GroupSecretParams groupSecretParams;
        private final ClientZkGroupCipher cipher;

        private GroupOperations(GroupSecretParams groupSecretParams) {
            this.groupSecretParams = groupSecretParams;
            this.cipher = new ClientZkGroupCipher(groupSecretParams);
        }

        /**
         * The encrypted state of a new group (revision 0); the first member is the administrator.
         */
        public Group createNewGroup(String title, int timerSeconds, ServiceId.Aci admin, ProfileKey adminProfileKey,
                List<ServiceId.Aci> members) throws VerificationFailedException {
            if (members.size() + 1 > maxGroupSize) {
                throw new IllegalArgumentException("Too many members: " + (members.size() + 1));
            }
            Group.Builder group = Group.newBuilder()
                    .setPublicKey(ByteString.copyFrom(groupSecretParams.getPublicParams().serialize()))
                    .setTitle(encryptTitle(title))
                    .setAccessControl(AccessControl.newBuilder()
                            .setAttributes(AccessControl.AccessRequired.MEMBER)
                            .setMembers(AccessControl.AccessRequired.MEMBER))
                    .setRevision(0)
                    .addMembers(member(admin, adminProfileKey, Member.Role.ADMINISTRATOR, 0));
            if (timerSeconds > 0) {
                group.setDisappearingMessagesTimer(encryptTimer(timerSeconds));
            }
            for (ServiceId.Aci aci : members) {
                group.addMembers(member(aci, null, Member.Role.DEFAULT, 0));
            }
            return group.build();
        }

        public Member member(ServiceId.Aci aci, ProfileKey profileKeyOrNull, Member.Role role, int joinedAtRevision) {
            Member.Builder m = Member.newBuilder()
                    .setUserId(ByteString.copyFrom(cipher.encrypt(aci).serialize()))
                    .setRole(role)
                    .setJoinedAtRevision(joinedAtRevision);
            if (profileKeyOrNull != null) {
                m.setProfileKey(ByteString.copyFrom(cipher.encryptProfileKey(profileKeyOrNull, aci).serialize()));
            }
            return m.build();
        }

        public GroupChange.Actions.Builder createModifyGroupTimerChange(int timerSeconds) throws VerificationFailedException {
            return GroupChange.Actions.newBuilder().setModifyDisappearingMessagesTimer(
                    GroupChange.Actions.ModifyDisappearingMessagesTimerAction.newBuilder().setTimer(encryptTimer(timerSeconds)));
        }

        public GroupChange.Actions.Builder createModifyGroupTitle(String title) throws VerificationFailedException {
            return GroupChange.Actions.newBuilder().setModifyTitle(
                    GroupChange.Actions.ModifyTitleAction.newBuilder().setTitle(encryptTitle(title)));
        }

        public GroupChange.Actions.Builder createAddMembers(List<ServiceId.Aci> members, int revision) {
            GroupChange.Actions.Builder actions = GroupChange.Actions.newBuilder();
            for (ServiceId.Aci aci : members) {
                actions.addAddMembers(GroupChange.Actions.AddMemberAction.newBuilder()
                        .setAdded(member(aci, null, Member.Role.DEFAULT, revision)));
            }
            return actions;
        }

        public GroupChange.Actions.Builder createRemoveMembers(List<ServiceId.Aci> members) {
            GroupChange.Actions.Builder actions = GroupChange.Actions.newBuilder();
            for (ServiceId.Aci aci : members) {
                actions.addDeleteMembers(GroupChange.Actions.DeleteMemberAction.newBuilder()
                        .setDeletedUserId(ByteString.copyFrom(cipher.encrypt(aci).serialize())));
            }
            return actions;
        }

        public ByteString encryptUserId(ServiceId serviceId) {
            return ByteString.copyFrom(cipher.encrypt(serviceId).serialize());
        }

        public DecryptedGroup decryptGroup(Group group) throws VerificationFailedException, InvalidGroupStateException {
            DecryptedGroup.Builder answer = DecryptedGroup.newBuilder()
                    .setTitle(decryptBlob(group.getTitle()).getTitle())
                    .setAvatar(group.getAvatar())
                    .setDisappearingMessagesTimer(DecryptedTimer.newBuilder()
                            .setDuration(decryptBlob(group.getDisappearingMessagesTimer()).getDisappearingMessagesDuration()))
                    .setDescription(decryptBlob(group.getDescription()).getDescription())
                    .setAccessControl(group.getAccessControl())
                    .setRevision(group.getRevision());
            for (Member m : group.getMembersList()) {
                answer.addMembers(decryptMember(m));
            }
            return answer.build();
        }

        public DecryptedGroupChange decryptChange(GroupChange change) throws VerificationFailedException, InvalidGroupStateException {
            try {
                return decryptChange(GroupChange.Actions.parseFrom(change.getActions()));
            } catch (InvalidProtocolBufferException ex) {
                throw new InvalidGroupStateException(ex);
            }
        }

        public DecryptedGroupChange decryptChange(GroupChange.Actions actions) throws VerificationFailedException, InvalidGroupStateException {
            DecryptedGroupChange.Builder answer = DecryptedGroupChange.newBuilder().setRevision(actions.getRevision());
            if (!actions.getSourceUserId().isEmpty()) {
                answer.setEditorServiceIdBytes(ByteString.copyFrom(decryptServiceId(actions.getSourceUserId()).toServiceIdBinary()));
            }
            for (GroupChange.Actions.AddMemberAction add : actions.getAddMembersList()) {
                answer.addNewMembers(decryptMember(add.getAdded()));
            }
            for (GroupChange.Actions.DeleteMemberAction delete : actions.getDeleteMembersList()) {
                answer.addDeleteMembers(ByteString.copyFrom(decryptServiceId(delete.getDeletedUserId()).toServiceIdBinary()));
            }
            for (GroupChange.Actions.ModifyMemberRoleAction role : actions.getModifyMemberRolesList()) {
                answer.addModifyMemberRoles(DecryptedModifyMemberRole.newBuilder()
                        .setAciBytes(ByteString.copyFrom(decryptServiceId(role.getUserId()).toServiceIdBinary()))
                        .setRole(role.getRole()));
            }
            if (actions.hasModifyTitle()) {
                answer.setNewTitle(DecryptedString.newBuilder().setValue(decryptBlob(actions.getModifyTitle().getTitle()).getTitle()));
            }
            if (actions.hasModifyAvatar()) {
                answer.setNewAvatar(DecryptedString.newBuilder().setValue(actions.getModifyAvatar().getAvatar()));
            }
            if (actions.hasModifyDisappearingMessagesTimer()) {
                answer.setNewTimer(DecryptedTimer.newBuilder().setDuration(
                        decryptBlob(actions.getModifyDisappearingMessagesTimer().getTimer()).getDisappearingMessagesDuration()));
            }
            if (actions.hasModifyDescription()) {
                answer.setNewDescription(DecryptedString.newBuilder()
                        .setValue(decryptBlob(actions.getModifyDescription().getDescription()).getDescription()));
            }
            return answer.build();
        }

        public byte[] encryptAvatar(byte[] avatar) throws VerificationFailedException {
            return cipher.encryptBlob(GroupAttributeBlob.newBuilder().setAvatar(ByteString.copyFrom(avatar)).build().toByteArray());
        }

        public byte[] decryptAvatar(byte[] encryptedAvatar) {
            try {
                return decryptBlob(ByteString.copyFrom(encryptedAvatar)).getAvatar().toByteArray();
            } catch (VerificationFailedException | InvalidGroupStateException ex) {
                throw new IllegalArgumentException("Cannot decrypt group avatar", ex);
            }
        }

        private ByteString encryptTitle(String title) throws VerificationFailedException {
            return encryptBlob(GroupAttributeBlob.newBuilder().setTitle(title).build());
        }

        private ByteString encryptTimer(int seconds) throws VerificationFailedException {
            return encryptBlob(GroupAttributeBlob.newBuilder().setDisappearingMessagesDuration(seconds).build());
        }

        private ByteString encryptBlob(GroupAttributeBlob blob) throws VerificationFailedException {
            return ByteString.copyFrom(cipher.encryptBlob(blob.toByteArray()));
        }

        private GroupAttributeBlob decryptBlob(ByteString encrypted) throws VerificationFailedException, InvalidGroupStateException {
            if (encrypted.isEmpty()) {
                return GroupAttributeBlob.getDefaultInstance();
            }
            try {
                return GroupAttributeBlob.parseFrom(cipher.decryptBlob(encrypted.toByteArray()));
            } catch (InvalidProtocolBufferException ex) {
                throw new InvalidGroupStateException(ex);
            }
        }

        private ServiceId decryptServiceId(ByteString userId) throws VerificationFailedException, InvalidGroupStateException {
            try {
                return cipher.decrypt(new UuidCiphertext(userId.toByteArray()));
            } catch (InvalidInputException ex) {
                throw new InvalidGroupStateException(ex);
            }
        }

        private DecryptedMember decryptMember(Member m) throws VerificationFailedException, InvalidGroupStateException {
            ServiceId serviceId = decryptServiceId(m.getUserId());
            DecryptedMember.Builder answer = DecryptedMember.newBuilder()
                    .setAciBytes(ByteString.copyFrom(serviceId.toServiceIdBinary()))
                    .setRole(m.getRole())
                    .setJoinedAtRevision(m.getJoinedAtRevision());
            if (!m.getProfileKey().isEmpty() && serviceId instanceof ServiceId.Aci aci) {
                try {
                    ProfileKey pk = cipher.decryptProfileKey(new ProfileKeyCiphertext(m.getProfileKey().toByteArray()), aci);
                    answer.setProfileKey(ByteString.copyFrom(pk.serialize()));
                } catch (InvalidInputException ex) {
                    throw new InvalidGroupStateException(ex);
                }
            }
            return answer.build();
        }
    }
}
