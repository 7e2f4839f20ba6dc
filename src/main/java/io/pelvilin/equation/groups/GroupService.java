/*
 * Looks up stored groups through GroupData, by master key bytes or by recipient key.
 */
package io.pelvilin.equation.groups;

import io.pelvilin.clientdata.group.GroupData;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserData;
import io.pelvilin.equation.EquationManager;

public class GroupService {

    private final GroupData groupData;

    public GroupService(GroupData groupData, UserData userData, EquationManager equationManager) {
        this.groupData = groupData;
    }

    public GroupRecord getGroupByMasterKey(byte[] masterKeyBytes) {
        // A group missing for this master key comes back as null rather than an empty Optional.
        return groupData.getGroupByMasterKeyBytes(masterKeyBytes).orElse(null);
    }

    public GroupRecord getGroupByRecipientKey(RecipientKey recipientKey) {
        // Returns exactly what GroupData returns for this recipient key.
        return groupData.getGroupByRecipientKey(recipientKey);
    }
}
