/*
 * Turns encrypted group protobufs into their decrypted local forms, and builds one encrypted
 * change action. forGroup wraps a group's secret params in a ClientZkGroupCipher and returns a
 * GroupOperations that holds it. Every decrypt method goes through the private helpers: blob for
 * attribute blobs, id for user ids and member for members. All of them route failures through z,
 * so callers see one checked exception type. The record keeps no state besides the cipher, so one
 * instance can serve any number of calls for its group.
 */
package io.pelvilin.equation.groups;

import com.google.protobuf.ByteString;
import java.util.concurrent.Callable;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.zkgroup.VerificationFailedException;
import org.signal.libsignal.zkgroup.groups.ClientZkGroupCipher;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.signal.libsignal.zkgroup.groups.ProfileKeyCiphertext;
import org.signal.libsignal.zkgroup.groups.UuidCiphertext;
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

/** Encrypts and decrypts group state and changes with a group's zkgroup secret params. */
public final class GroupsV2Operations {

    private final ClientZkOperations zkOperations;

    public GroupsV2Operations(ClientZkOperations zkOperations, int maxGroupSize) {
        this.zkOperations = zkOperations;
    }

    public ClientZkOperations getZkOperations() {
        return zkOperations;
    }

    /**
     * Each call builds a new cipher around the given params; nothing is cached here.
     */
    public GroupOperations forGroup(GroupSecretParams groupSecretParams) {
        return new GroupOperations(new ClientZkGroupCipher(groupSecretParams));
    }

    public record GroupOperations(ClientZkGroupCipher cipher) {

        /**
         * The duration is put in a GroupAttributeBlob, serialized and encrypted with the group
         * cipher, so the timer travels as ciphertext that decryptChange reads back through timer
         * and blob. The builder is returned unbuilt so the caller can add the revision and other
         * actions.
         */
        public GroupChange.Actions.Builder createModifyGroupTimerChange(int seconds) throws VerificationFailedException {
            return GroupChange.Actions.newBuilder().setModifyDisappearingMessagesTimer(GroupChange.Actions.ModifyDisappearingMessagesTimerAction
                    .newBuilder().setTimer(ByteString.copyFrom(cipher.encryptBlob(GroupAttributeBlob.newBuilder()
                            .setDisappearingMessagesDuration(seconds).build().toByteArray()))));
        }

        public DecryptedGroup decryptGroup(Group g) throws InvalidGroupStateException {
            // Title and description each come from an encrypted blob and take the matching field
            // of it. An empty blob gives the default instance, so an unset title decrypts to the
            // empty string instead of failing. The avatar is copied unchanged, not decrypted.
            DecryptedGroup.Builder b = DecryptedGroup.newBuilder().setTitle(blob(g.getTitle()).getTitle()).setAvatar(g.getAvatar())
                    .setDisappearingMessagesTimer(timer(g.getDisappearingMessagesTimer()))
                    .setDescription(blob(g.getDescription()).getDescription()).setRevision(g.getRevision());
            // Members are decrypted in list order, and one failing member aborts the whole group
            // with InvalidGroupStateException.
            for (Member m : g.getMembersList()) {
                b.addMembers(member(m));
            }
            return b.build();
        }

        public DecryptedGroupChange decryptChange(GroupChange change) throws InvalidGroupStateException {
            // The actions travel as serialized bytes inside the change and are parsed here; a
            // parse error is wrapped like a decryption error.
            GroupChange.Actions a = z(() -> GroupChange.Actions.parseFrom(change.getActions()));
            DecryptedGroupChange.Builder b = DecryptedGroupChange.newBuilder().setRevision(a.getRevision());
            // An empty source id leaves the editor unset instead of trying to decrypt zero bytes.
            if (!a.getSourceUserId().isEmpty()) {
                b.setEditorServiceIdBytes(id(a.getSourceUserId()));
            }
            for (var add : a.getAddMembersList()) {
                b.addNewMembers(member(add.getAdded()));
            }
            for (var d : a.getDeleteMembersList()) {
                b.addDeleteMembers(id(d.getDeletedUserId()));
            }
            for (var r : a.getModifyMemberRolesList()) {
                b.addModifyMemberRoles(DecryptedModifyMemberRole.newBuilder().setAciBytes(id(r.getUserId())).setRole(r.getRole()));
            }
            if (a.hasModifyTitle()) {
                b.setNewTitle(DecryptedString.newBuilder().setValue(blob(a.getModifyTitle().getTitle()).getTitle()));
            }
            // As in decryptGroup, the avatar value is passed through without decryption.
            if (a.hasModifyAvatar()) {
                b.setNewAvatar(DecryptedString.newBuilder().setValue(a.getModifyAvatar().getAvatar()));
            }
            if (a.hasModifyDisappearingMessagesTimer()) {
                b.setNewTimer(timer(a.getModifyDisappearingMessagesTimer().getTimer()));
            }
            if (a.hasModifyDescription()) {
                b.setNewDescription(DecryptedString.newBuilder().setValue(blob(a.getModifyDescription().getDescription()).getDescription()));
            }
            return b.build();
        }

        /**
         * Avatar bytes are read as an encrypted GroupAttributeBlob. Here the checked error becomes
         * an unchecked IllegalArgumentException, and an empty input gives an empty array through
         * the default blob.
         */
        public byte[] decryptAvatar(byte[] encryptedAvatar) {
            try {
                return blob(ByteString.copyFrom(encryptedAvatar)).getAvatar().toByteArray();
            } catch (InvalidGroupStateException ex) {
                throw new IllegalArgumentException(ex);
            }
        }

        private DecryptedTimer timer(ByteString b) throws InvalidGroupStateException {
            return DecryptedTimer.newBuilder().setDuration(blob(b).getDisappearingMessagesDuration()).build();
        }

        /**
         * Empty input short-circuits to the default blob, so unset attributes read as empty or
         * zero. Anything else is decrypted and then parsed, and either step failing is wrapped by
         * z.
         */
        private GroupAttributeBlob blob(ByteString b) throws InvalidGroupStateException {
            return b.isEmpty() ? GroupAttributeBlob.getDefaultInstance()
                    : z(() -> GroupAttributeBlob.parseFrom(cipher.decryptBlob(b.toByteArray())));
        }

        /**
         * User ids are UuidCiphertext. The decrypted service id is returned in its binary form,
         * which is the form the decrypted protos take.
         */
        private ByteString id(ByteString userId) throws InvalidGroupStateException {
            return z(() -> ByteString.copyFrom(cipher.decrypt(new UuidCiphertext(userId.toByteArray())).toServiceIdBinary()));
        }

        /**
         * decryptProfileKey needs the member's ACI, so the id is decrypted first and parsed back
         * from its binary form. An empty profile key is skipped, leaving that field unset.
         */
        private DecryptedMember member(Member m) throws InvalidGroupStateException {
            ByteString id = id(m.getUserId());
            DecryptedMember.Builder b = DecryptedMember.newBuilder().setAciBytes(id).setRole(m.getRole())
                    .setJoinedAtRevision(m.getJoinedAtRevision());
            if (!m.getProfileKey().isEmpty()) {
                b.setProfileKey(z(() -> ByteString.copyFrom(cipher.decryptProfileKey(new ProfileKeyCiphertext(m.getProfileKey()
                        .toByteArray()), ServiceId.Aci.parseFromBinary(id.toByteArray())).serialize())));
            }
            return b.build();
        }

        /**
         * Catches every Exception from the callable, checked or runtime, and rethrows it as
         * InvalidGroupStateException with the cause kept.
         */
        private static <T> T z(Callable<T> f) throws InvalidGroupStateException {
            try {
                return f.call();
            } catch (Exception ex) {
                throw new InvalidGroupStateException(ex);
            }
        }
    }
}
