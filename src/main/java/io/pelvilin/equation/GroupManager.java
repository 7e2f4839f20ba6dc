/*
 * Wraps GroupsV2Api calls for a group: decrypting a change another member made, and changing the
 * disappearing-message timer. A timer change is patched on the service, stored in the group and
 * recipient rows, and then announced to the members in a group DataMessage that carries the signed
 * change. When the service refuses a change, the group record is fetched again through
 * EquationManager.
 */
package io.pelvilin.equation;

import com.google.protobuf.ByteString;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.group.GroupRecord;
import java.io.IOException;
import java.util.logging.Logger;
import org.signal.libsignal.zkgroup.VerificationFailedException;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.signal.storageservice.protos.groups.GroupChange;
import org.signal.storageservice.protos.groups.local.DecryptedGroupChange;
import org.whispersystems.signalservice.api.push.exceptions.NonSuccessfulResponseCodeException;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.SignalServiceProtos.DataMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.GroupContextV2;

/** Changes groups on the service and reads the changes other members made. */
public class GroupManager {

    private static final Logger LOG = Logger.getLogger(GroupManager.class.getName());

    private final EquationManager equationManager;
    private final SqliteStorageBean storageBean;
    private final AccountManager accountManager;

    public GroupManager(EquationManager equationManager, SqliteStorageBean storageBean, AccountManager accountManager,
            CredentialsProvider credentialsProvider) {
        this.equationManager = equationManager;
        this.storageBean = storageBean;
        this.accountManager = accountManager;
    }

    public DecryptedGroupChange decryptChange(GroupMasterKey masterKey, byte[] groupChangeBytes) throws Exception {
        // Derives the group's secret params from its master key, parses the bytes as a GroupChange
        // proto and decrypts it with those params; a parse or decryption failure propagates.
        return accountManager.getGroupsV2Api().getOperations().forGroup(GroupSecretParams.deriveFromMasterKey(masterKey))
                .decryptChange(GroupChange.parseFrom(groupChangeBytes));
    }

    /** Sets the group timer on the service, stores it and tells the members. Returns the new revision. */
    public int updateGroupTimer(GroupRecord group, int timer) throws IOException {
        GroupChange change;
        try {
            change = patchTimer(group, timer);
        } catch (NonSuccessfulResponseCodeException ex) {
            LOG.info("Group change refused (" + ex.getCode() + "), refresh the group and retry");
            // A refused patch gets one retry against a freshly fetched group, which carries the
            // service's current revision; a second refusal propagates as IOException.
            group = equationManager.retrieveGroupFromMasterKeyBytes(group.masterKeyBytes());
            change = patchTimer(group, timer);
        }
        // Uses the revision of the group actually patched, refreshed or not: at revision 7 the
        // patch asked for 8, and 8 is stored and sent.
        int revision = group.revision() + 1;
        var groups = storageBean.getGroupData();
        // The local group and recipient are updated before the message is sent, so a failed send
        // leaves them already showing the new timer.
        groups.setDisappearingTimer(group.key(), timer);
        groups.setRevision(group.key(), revision);
        storageBean.getRecipientData().setExpireMessages(group.recipient().key(), timer);
        try {
            // Blocks until the send finishes. The message carries the master key, the new revision
            // and the signed change, and any failure, interruption included, becomes IOException.
            equationManager.getSignalBridge().sendSignalGroupMessage(DataMessage.newBuilder().setTimestamp(System.currentTimeMillis())
                    .setExpireTimer(timer).setGroupV2(GroupContextV2.newBuilder().setMasterKey(ByteString.copyFrom(group.masterKeyBytes()))
                            .setRevision(revision).setGroupChange(change.toByteString())), null, groups.findByKey(group.key()), 0, null).get();
        } catch (Exception ex) {
            throw new IOException(ex);
        }
        return revision;
    }

    private GroupChange patchTimer(GroupRecord group, int timer) throws IOException {
        GroupSecretParams gsp = GroupSecretParams.deriveFromMasterKey(group.getMasterKey());
        var api = accountManager.getGroupsV2Api();
        try {
            // The change is built for revision+1 of the group passed in;
            // VerificationFailedException from the zk layer becomes IOException.
            return api.patchGroup(api.getOperations().forGroup(gsp).createModifyGroupTimerChange(timer)
                    .setRevision(group.revision() + 1).build(), accountManager.getAuthorization(gsp));
        } catch (VerificationFailedException ex) {
            throw new IOException(ex);
        }
    }
}
