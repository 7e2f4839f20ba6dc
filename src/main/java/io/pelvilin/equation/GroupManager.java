package io.pelvilin.equation;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.equation.groups.GroupsV2AuthorizationString;
import io.pelvilin.equation.groups.GroupsV2Operations;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Logger;
import org.signal.libsignal.zkgroup.VerificationFailedException;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.signal.storageservice.protos.groups.GroupChange;
import org.signal.storageservice.protos.groups.local.DecryptedGroupChange;
import org.whispersystems.signalservice.api.groupsv2.GroupsV2Api;
import org.whispersystems.signalservice.api.groupsv2.InvalidGroupStateException;
import org.whispersystems.signalservice.api.push.exceptions.NonSuccessfulResponseCodeException;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

/**
 * Changes groups on the service and reads the changes other members made.
 */
public class GroupManager {

    private static final Logger LOG = Logger.getLogger(GroupManager.class.getName());

    private final EquationManager equationManager;
    private final SqliteStorageBean storageBean;
    private final AccountManager accountManager;
    private final CredentialsProvider credentialsProvider;

    public GroupManager(EquationManager equationManager, SqliteStorageBean storageBean, AccountManager accountManager,
            CredentialsProvider credentialsProvider) {
        this.equationManager = equationManager;
        this.storageBean = storageBean;
        this.accountManager = accountManager;
        this.credentialsProvider = credentialsProvider;
    }

    private GroupsV2Operations operations() {
        return accountManager.getGroupsV2Api().getOperations();
    }

    /**
     * Decrypts a serialized GroupChange as carried in a GroupContextV2.
     */
    public DecryptedGroupChange decryptChange(GroupMasterKey masterKey, byte[] groupChangeBytes)
            throws InvalidProtocolBufferException, VerificationFailedException, InvalidGroupStateException {
        GroupChange change = GroupChange.parseFrom(groupChangeBytes);
        return operations().forGroup(GroupSecretParams.deriveFromMasterKey(masterKey)).decryptChange(change);
    }

    /**
     * Sets the group's disappearing-messages timer on the service, stores the new state and tells the other
     * members with a group update message. Returns the new revision.
     */
    public int updateGroupTimer(GroupRecord group, int timer) throws IOException {
        GroupSecretParams gsp = GroupSecretParams.deriveFromMasterKey(group.getMasterKey());
        GroupsV2Operations.GroupOperations ops = operations().forGroup(gsp);
        GroupsV2Api api = accountManager.getGroupsV2Api();
        GroupChange.Actions actions;
        GroupChange change;
        try {
            actions = actions(ops, timer, group.revision() + 1);
            try {
                change = patch(api, gsp, actions);
            } catch (NonSuccessfulResponseCodeException ex) {
                LOG.info("Group change refused (" + ex.getCode() + "), refresh the group and retry");
                group = equationManager.retrieveGroupFromMasterKeyBytes(group.masterKeyBytes());
                actions = actions(ops, timer, group.revision() + 1);
                change = patch(api, gsp, actions);
            }
        } catch (VerificationFailedException ex) {
            throw new IOException(ex);
        }
        if (change.getActions().isEmpty()) {
            change = GroupChange.newBuilder().setActions(actions.toByteString()).build();
        }
        int revision = actions.getRevision();
        storageBean.getGroupData().setDisappearingTimer(group.key(), timer);
        storageBean.getGroupData().setRevision(group.key(), revision);
        storageBean.getRecipientData().setExpireMessages(group.recipient().key(), timer);
        GroupRecord updated = storageBean.getGroupData().findByKey(group.key());

        SignalServiceProtos.DataMessage.Builder message = SignalServiceProtos.DataMessage.newBuilder()
                .setTimestamp(System.currentTimeMillis())
                .setExpireTimer(timer)
                .setGroupV2(SignalServiceProtos.GroupContextV2.newBuilder()
                        .setMasterKey(ByteString.copyFrom(updated.masterKeyBytes()))
                        .setRevision(revision)
                        .setGroupChange(change.toByteString()));
        try {
            equationManager.getSignalBridge().sendSignalGroupMessage(message, null, updated, 0, null).get();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException(ex);
        } catch (ExecutionException ex) {
            throw new IOException(ex.getCause());
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException(ex);
        }
        return revision;
    }

    private GroupChange.Actions actions(GroupsV2Operations.GroupOperations ops, int timer, int revision)
            throws VerificationFailedException {
        return ops.createModifyGroupTimerChange(timer)
                .setSourceUserId(ops.encryptUserId(credentialsProvider.getAci()))
                .setRevision(revision).build();
    }

    private GroupChange patch(GroupsV2Api api, GroupSecretParams gsp, GroupChange.Actions actions) throws IOException {
        GroupsV2AuthorizationString auth = accountManager.getAuthorization(gsp);
        return api.patchGroup(actions, auth);
    }
}
