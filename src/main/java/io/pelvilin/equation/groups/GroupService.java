package io.pelvilin.equation.groups;

import io.pelvilin.clientdata.group.GroupData;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserData;
import io.pelvilin.equation.EquationManager;

/**
 * Looks up stored groups.
 */
public class GroupService {

    private final GroupData groupData;

    public GroupService(GroupData groupData, UserData userData, EquationManager equationManager) {
        this.groupData = groupData;
    }

    /**
     * The stored group with this master key, or null.
     */
    public GroupRecord getGroupByMasterKey(byte[] masterKeyBytes) {
        if (masterKeyBytes == null || masterKeyBytes.length == 0) {
            return null;
        }
        return groupData.getGroupByMasterKeyBytes(masterKeyBytes).orElse(null);
    }

    /**
     * The group of this recipient, or null when the recipient is no group.
     */
    public GroupRecord getGroupByRecipientKey(RecipientKey recipientKey) {
        return groupData.getGroupByRecipientKey(recipientKey);
    }
}
