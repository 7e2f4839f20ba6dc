package io.pelvilin.equation;

import com.google.protobuf.ByteString;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.group.MembershipRecord;
import io.pelvilin.clientdata.message.InfoMessage;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.user.UserService;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.signal.storageservice.protos.groups.local.DecryptedGroupChange;
import org.signal.storageservice.protos.groups.local.DecryptedMember;
import org.signal.storageservice.protos.groups.local.DecryptedModifyMemberRole;

/**
 * Applies a decrypted group change to the stored group and records what happened as info messages.
 */
public class GroupChangeUtil {

    private static final Logger LOG = Logger.getLogger(GroupChangeUtil.class.getName());

    private final EquationManager equationManager;
    private final UserService userService;
    private final SqliteStorageBean storageBean;
    private final MessagingClient client;

    public GroupChangeUtil(EquationManager equationManager, UserService userService, SqliteStorageBean storageBean,
            MessagingClient client) {
        this.equationManager = equationManager;
        this.userService = userService;
        this.storageBean = storageBean;
        this.client = client;
    }

    public void announceNewGroup(RecipientRecord groupRecipient, long timestamp) {
        if (groupRecipient == null) {
            return;
        }
        storeInfo(new InfoMessage(InfoMessage.Type.INFO_GROUP_CREATED), null, groupRecipient, timestamp);
    }

    public void process(DecryptedGroupChange change, UserRecord sender, RecipientRecord receiver, long timestamp) throws IOException {
        GroupRecord group = storageBean.getGroupData().getGroupByRecipientKey(receiver.key());
        if (group == null) {
            LOG.warning("Group change for unknown group recipient " + receiver.key());
            return;
        }
        if (change.getRevision() > 0 && change.getRevision() <= group.revision()) {
            LOG.info("Group change to revision " + change.getRevision() + " already known (at " + group.revision() + ")");
            return;
        }
        UserRecord editor = change.getEditorServiceIdBytes().isEmpty() ? sender : user(change.getEditorServiceIdBytes());
        String editorId = editor == null || editor.aci() == null ? "" : editor.aci().toServiceIdString();
        List<InfoMessage> infos = new ArrayList<>();
        var groupData = storageBean.getGroupData();

        for (DecryptedMember m : change.getNewMembersList()) {
            UserRecord member = user(m.getAciBytes());
            if (member.profileKey() == null && !m.getProfileKey().isEmpty()) {
                storageBean.getUserData().setProfileKey(member.key(), m.getProfileKey().toByteArray());
            }
            groupData.addMember(group.key(), new MembershipRecord(member.key(), role(m.getRoleValue())));
            infos.add(new InfoMessage(InfoMessage.Type.INFO_GROUP_MEMBER_ADDED, editorId, member.aci().toServiceIdString()));
        }
        for (ByteString deleted : change.getDeleteMembersList()) {
            UserRecord member = user(deleted);
            groupData.removeMember(group.key(), member.key());
            String memberId = member.aci().toServiceIdString();
            infos.add(memberId.equals(editorId)
                    ? new InfoMessage(InfoMessage.Type.INFO_GROUP_MEMBER_LEFT, memberId)
                    : new InfoMessage(InfoMessage.Type.INFO_GROUP_MEMBER_REMOVED, editorId, memberId));
        }
        for (DecryptedModifyMemberRole r : change.getModifyMemberRolesList()) {
            UserRecord member = user(r.getAciBytes());
            MembershipRecord.Role role = role(r.getRoleValue());
            groupData.addMember(group.key(), new MembershipRecord(member.key(), role));
            infos.add(new InfoMessage(InfoMessage.Type.INFO_GROUP_ROLE_CHANGED, editorId, member.aci().toServiceIdString(), role.name()));
        }
        if (change.hasNewTitle()) {
            groupData.setTitle(group.key(), change.getNewTitle().getValue());
            infos.add(new InfoMessage(InfoMessage.Type.INFO_GROUP_TITLE_CHANGED, editorId, change.getNewTitle().getValue()));
        }
        if (change.hasNewDescription()) {
            groupData.setDescription(group.key(), change.getNewDescription().getValue());
        }
        if (change.hasNewAvatar()) {
            String path = change.getNewAvatar().getValue();
            String stored = path.isEmpty() ? null : equationManager.storeGroupAvatar(path,
                    GroupSecretParams.deriveFromMasterKey(group.getMasterKey()), receiver.key()).toString();
            groupData.setAvatarPath(group.key(), stored);
            infos.add(new InfoMessage(InfoMessage.Type.INFO_GROUP_AVATAR_CHANGED, editorId));
        }
        if (change.hasNewTimer()) {
            int timer = change.getNewTimer().getDuration();
            groupData.setDisappearingTimer(group.key(), timer);
            storageBean.getRecipientData().setExpireMessages(receiver.key(), timer);
            boolean byMe = editor != null && editor.self();
            infos.add(equationManager.createTimerInfoMessage(timer, byMe || editor == null ? null : editor.aci()));
            if (client != null) {
                client.gotRecipientExpirationUpdate(receiver.key(), timer);
            }
        }
        if (change.getRevision() > group.revision()) {
            groupData.setRevision(group.key(), change.getRevision());
        }
        for (InfoMessage info : infos) {
            storeInfo(info, editor, receiver, timestamp);
        }
        if (client != null) {
            client.updateGroupRecord(groupData.findByKey(group.key()));
        }
    }

    private UserRecord user(ByteString aciBytes) throws IOException {
        try {
            return userService.getUserByServiceId(ServiceId.Aci.parseFromBinary(aciBytes.toByteArray()));
        } catch (ServiceId.InvalidServiceIdException ex) {
            throw new IOException("Invalid member id in group change", ex);
        }
    }

    private static MembershipRecord.Role role(int protoRole) {
        MembershipRecord.Role[] roles = MembershipRecord.Role.values();
        return protoRole >= 0 && protoRole < roles.length ? roles[protoRole] : MembershipRecord.Role.DEFAULT;
    }

    private void storeInfo(InfoMessage info, UserRecord editor, RecipientRecord groupRecipient, long timestamp) {
        InsertMessageRequest request = new InsertMessageRequest();
        request.setSenderKey(editor == null ? null : editor.key());
        request.setReceiverKey(groupRecipient.key());
        request.setTimestamp(timestamp);
        request.setInfoMessage(info);
        MessageKey key = storageBean.getMessageData().insertMessage(request);
        if (client != null) {
            client.gotMessageRecord(equationManager.getMessageRecordFromDb(storageBean.getMessageData().findByKey(key)));
        }
    }
}
