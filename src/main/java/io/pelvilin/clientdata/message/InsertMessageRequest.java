/*
 * Collects the fields of a new message through setters. MessageData.insertMessage, in the same
 * package, reads the package-private fields directly, and fields never set keep Java defaults:
 * null, 0 or false.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;
import java.util.List;

public class InsertMessageRequest {

    String content;
    UserKey senderKey;
    RecipientKey receiverKey;
    List<BodyRange> bodyRanges;
    long timestamp;
    int expiration;
    long expireTimestamp;
    InfoMessage infoMessage;
    MessageKey originalMessageKey;
    List<MessageKey> parentPath;
    MessageKey threadRootKey;
    boolean viewOnce;
    /**
     * Defaults to NONE, so a request that never sets a story type is treated as a regular message
     * by the storyType = 'NONE' filters in MessageData.
     */
    StoryType storyType = StoryType.NONE;

    public void setContent(String v) {
        content = v;
    }

    public void setSenderKey(UserKey v) {
        senderKey = v;
    }

    public void setReceiverKey(RecipientKey v) {
        receiverKey = v;
    }

    public void setBodyRanges(List<BodyRange> v) {
        bodyRanges = v;
    }

    public void setTimestamp(long v) {
        timestamp = v;
    }

    public void setExpiration(int v) {
        expiration = v;
    }

    public void setExpireTimestamp(long v) {
        expireTimestamp = v;
    }

    public void setInfoMessage(InfoMessage v) {
        infoMessage = v;
    }

    public void setOriginalMessageKey(MessageKey v) {
        originalMessageKey = v;
    }

    public void setParentPath(List<MessageKey> v) {
        parentPath = v;
    }

    public void setThreadRootKey(MessageKey v) {
        threadRootKey = v;
    }

    public void setViewOnce(boolean v) {
        viewOnce = v;
    }

    public void setStoryType(StoryType v) {
        storyType = v;
    }
}
