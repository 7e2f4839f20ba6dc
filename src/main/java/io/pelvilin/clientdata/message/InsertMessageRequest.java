package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;
import java.util.List;

/**
 * What {@link MessageData#insertMessage(InsertMessageRequest)} stores.
 */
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
    StoryType storyType = StoryType.NONE;

    public void setContent(String content) {
        this.content = content;
    }

    public void setSenderKey(UserKey senderKey) {
        this.senderKey = senderKey;
    }

    public void setReceiverKey(RecipientKey receiverKey) {
        this.receiverKey = receiverKey;
    }

    public void setBodyRanges(List<BodyRange> bodyRanges) {
        this.bodyRanges = bodyRanges;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setExpiration(int expiration) {
        this.expiration = expiration;
    }

    public void setExpireTimestamp(long expireTimestamp) {
        this.expireTimestamp = expireTimestamp;
    }

    public void setInfoMessage(InfoMessage infoMessage) {
        this.infoMessage = infoMessage;
    }

    public void setOriginalMessageKey(MessageKey originalMessageKey) {
        this.originalMessageKey = originalMessageKey;
    }

    public void setParentPath(List<MessageKey> parentPath) {
        this.parentPath = parentPath;
    }

    public void setThreadRootKey(MessageKey threadRootKey) {
        this.threadRootKey = threadRootKey;
    }

    public void setViewOnce(boolean viewOnce) {
        this.viewOnce = viewOnce;
    }

    public void setStoryType(StoryType storyType) {
        this.storyType = storyType;
    }
}
