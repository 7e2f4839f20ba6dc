/*
 * process loads the group behind the receiving recipient, ignores stale revisions, then applies
 * member additions, removals, role changes, title, description, avatar and timer in that order.
 * Info messages are collected along the way and stored only after the revision is updated. Each
 * one is inserted with the editor as sender and pushed to the messaging client when a client is
 * present.
 */
package io.pelvilin.equation;

import com.google.protobuf.ByteString;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.group.MembershipRecord;
import io.pelvilin.clientdata.message.InfoMessage;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.user.UserService;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.signal.storageservice.protos.groups.local.DecryptedGroupChange;
import org.signal.storageservice.protos.groups.local.DecryptedMember;
import org.signal.storageservice.protos.groups.local.DecryptedModifyMemberRole;

import static io.pelvilin.clientdata.message.InfoMessage.Type.INFO_GROUP_AVATAR_CHANGED;
import static io.pelvilin.clientdata.message.InfoMessage.Type.INFO_GROUP_CREATED;
import static io.pelvilin.clientdata.message.InfoMessage.Type.INFO_GROUP_MEMBER_ADDED;
import static io.pelvilin.clientdata.message.InfoMessage.Type.INFO_GROUP_MEMBER_LEFT;
import static io.pelvilin.clientdata.message.InfoMessage.Type.INFO_GROUP_MEMBER_REMOVED;
import static io.pelvilin.clientdata.message.InfoMessage.Type.INFO_GROUP_ROLE_CHANGED;
import static io.pelvilin.clientdata.message.InfoMessage.Type.INFO_GROUP_TITLE_CHANGED;

/** Applies a decrypted group change to the stored group and records what happened as info messages. */
public class GroupChangeUtil {

    private final EquationManager equationManager;
    private final UserService userService;
    private final SqliteStorageBean storageBean;
    /**
     * May be null; every use below checks it first.
     */
    private final MessagingClient client;

    public GroupChangeUtil(EquationManager equationManager, UserService userService, SqliteStorageBean storageBean,
            MessagingClient client) {
        this.equationManager = equationManager;
        this.userService = userService;
        this.storageBean = storageBean;
        this.client = client;
    }

    public void announceNewGroup(RecipientRecord groupRecipient, long timestamp) {
        // Stored with no sender, since there is no editor for a creation notice.
        storeInfo(new InfoMessage(INFO_GROUP_CREATED), null, groupRecipient, timestamp);
    }

    public void process(DecryptedGroupChange change, UserRecord sender, RecipientRecord receiver, long timestamp) throws IOException {
        var groups = storageBean.getGroupData();
        GroupRecord group = groups.getGroupByRecipientKey(receiver.key());
        // A change with revision 0 is always applied; any other is applied only if newer than the
        // stored one. For example, with stored revision 5, change 5 is skipped and change 6
        // applied. Changes for an unknown group are ignored.
        if (group == null || change.getRevision() > 0 && change.getRevision() <= group.revision()) {
            return;
        }
        var key = group.key();
        // An empty editor id attributes the change to the sender of the message that carried it.
        UserRecord editor = change.getEditorServiceIdBytes().isEmpty() ? sender : user(change.getEditorServiceIdBytes());
        String by = id(editor);
        List<InfoMessage> infos = new ArrayList<>();
        for (DecryptedMember m : change.getNewMembersList()) {
            UserRecord u = user(m.getAciBytes());
            // A profile key from the member list only fills in a missing key and never replaces an
            // existing one.
            if (u.profileKey() == null && !m.getProfileKey().isEmpty()) {
                storageBean.getUserData().setProfileKey(u.key(), m.getProfileKey().toByteArray());
            }
            groups.addMember(key, new MembershipRecord(u.key(), role(m.getRoleValue())));
            infos.add(new InfoMessage(INFO_GROUP_MEMBER_ADDED, by, id(u)));
        }
        for (ByteString deleted : change.getDeleteMembersList()) {
            UserRecord u = user(deleted);
            groups.removeMember(key, u.key());
            // When the removed member is the editor, the entry is recorded as leaving rather than
            // being removed.
            infos.add(id(u).equals(by) ? new InfoMessage(INFO_GROUP_MEMBER_LEFT, by) : new InfoMessage(INFO_GROUP_MEMBER_REMOVED, by, id(u)));
        }
        for (DecryptedModifyMemberRole r : change.getModifyMemberRolesList()) {
            UserRecord u = user(r.getAciBytes());
            MembershipRecord.Role role = role(r.getRoleValue());
            // Role changes reuse addMember with the new role.
            groups.addMember(key, new MembershipRecord(u.key(), role));
            infos.add(new InfoMessage(INFO_GROUP_ROLE_CHANGED, by, id(u), role.name()));
        }
        if (change.hasNewTitle()) {
            groups.setTitle(key, change.getNewTitle().getValue());
            infos.add(new InfoMessage(INFO_GROUP_TITLE_CHANGED, by, change.getNewTitle().getValue()));
        }
        if (change.hasNewDescription()) {
            groups.setDescription(key, change.getNewDescription().getValue());
        }
        if (change.hasNewAvatar()) {
            String path = change.getNewAvatar().getValue();
            // An empty path clears the avatar. Otherwise the avatar is stored using secret params
            // derived from the group master key, and the returned value's string form is saved.
            groups.setAvatarPath(key, path.isEmpty() ? null : equationManager.storeGroupAvatar(path,
                    GroupSecretParams.deriveFromMasterKey(group.getMasterKey()), receiver.key()).toString());
            infos.add(new InfoMessage(INFO_GROUP_AVATAR_CHANGED, by));
        }
        if (change.hasNewTimer()) {
            int timer = change.getNewTimer().getDuration();
            groups.setDisappearingTimer(key, timer);
            storageBean.getRecipientData().setExpireMessages(receiver.key(), timer);
            // When the editor is the account itself, the timer info carries no author ACI.
            infos.add(equationManager.createTimerInfoMessage(timer, editor.self() ? null : editor.aci()));
            if (client != null) {
                client.gotRecipientExpirationUpdate(receiver.key(), timer);
            }
        }
        // The stored revision only moves forward; a revision-0 change leaves it as it is.
        if (change.getRevision() > group.revision()) {
            groups.setRevision(key, change.getRevision());
        }
        for (InfoMessage info : infos) {
            storeInfo(info, editor, receiver, timestamp);
        }
    }

    /**
     * A malformed ACI becomes an IOException that aborts process, leaving writes already made in
     * place and storing none of the collected info messages.
     */
    private UserRecord user(ByteString aci) throws IOException {
        try {
            return userService.getUserByServiceId(ServiceId.Aci.parseFromBinary(aci.toByteArray()));
        } catch (ServiceId.InvalidServiceIdException ex) {
            throw new IOException(ex);
        }
    }

    private static String id(UserRecord u) {
        return u.aci().toServiceIdString();
    }

    private static MembershipRecord.Role role(int r) {
        // Role value 2 maps to administrator; every other value maps to default.
        return r == 2 ? MembershipRecord.Role.ADMINISTRATOR : MembershipRecord.Role.DEFAULT;
    }

    /**
     * Inserts the message, then rereads it by its new key so the client receives the full stored
     * record.
     */
    private void storeInfo(InfoMessage info, UserRecord editor, RecipientRecord groupRecipient, long timestamp) {
        InsertMessageRequest request = new InsertMessageRequest();
        request.setSenderKey(editor == null ? null : editor.key());
        request.setReceiverKey(groupRecipient.key());
        request.setTimestamp(timestamp);
        request.setInfoMessage(info);
        var messages = storageBean.getMessageData();
        var key = messages.insertMessage(request);
        if (client != null) {
            client.gotMessageRecord(equationManager.getMessageRecordFromDb(messages.findByKey(key)));
        }
    }
}
