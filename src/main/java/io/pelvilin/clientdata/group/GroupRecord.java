/*
 * A chatGroups row mapped to a record, plus derived values. The master key is rebuilt from the
 * stored bytes, and the group identifier is derived from it through the secret and public params
 * on each call.
 */
package io.pelvilin.clientdata.group;

import io.pelvilin.clientdata.recipient.RecipientRecord;
import java.util.List;
import java.util.UUID;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.groups.GroupIdentifier;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;

/** A v2 group; title is null as long as its state was never fetched (isUnknown). */
public record GroupRecord(GroupKey key, RecipientRecord recipient, byte[] masterKeyBytes, String title,
        String avatarPath, int revision, int disappearingTimer, UUID distributionId,
        List<MembershipRecord> members) {

    public GroupMasterKey getMasterKey() {
        // Stored bytes that are not a valid master key surface as IllegalStateException.
        try {
            return new GroupMasterKey(masterKeyBytes);
        } catch (InvalidInputException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public GroupIdentifier getGroupIdentifier() {
        return GroupSecretParams.deriveFromMasterKey(getMasterKey()).getPublicParams().getGroupIdentifier();
    }

    public boolean isUnknown() {
        return title == null;
    }
}
