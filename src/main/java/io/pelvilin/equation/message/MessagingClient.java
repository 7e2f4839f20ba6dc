/*
 * A set of void callbacks that takes message, receipt, reaction, typing, call, canvas, contact,
 * account, group, profile, user and draft events. Every method returns nothing, so an
 * implementation must push any result elsewhere. Most methods identify conversations by
 * RecipientKey; senders are a UserKey in gotReceiptMessage and a RecipientKey in gotTypingAction.
 */
package io.pelvilin.equation.message;

import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.draft.DraftRecord;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.model.Call;
import io.pelvilin.equation.model.ContactRecord;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.model.ReactionRecord;
import io.pelvilin.equation.user.Account;
import io.pelvilin.equation.user.UserRecord;
import java.util.List;

public interface MessagingClient {

    void gotMessageRecord(MessageRecord messageRecord);
    void gotMessageRemoved(RecipientKey recipientKey, MessageKey messageKey, boolean remote);
    void gotMessageRead(MessageRecord messageRecord, boolean read);
    void gotReadUpdate(RecipientKey recipientKey, long lastRead, int unreadCount);
    /**
     * The receipt kind is a raw int, and the list of timestamps comes alongside one separate
     * timestamp.
     */
    void gotReceiptMessage(UserKey sender, RecipientKey channelRecipientKey, int type, List<Long> timestamps, long timestamp);
    void gotRecipientExpirationUpdate(RecipientKey recipientKey, int timer);
    void gotStoryRemoved(RecipientKey recipientKey, MessageKey messageKey);
    void gotThreadRootUpdate(MessageRecord rootRecord);
    void gotReaction(RecipientKey channelKey, ReactionRecord reaction, boolean removed);
    /**
     * Started and stopped are separate flags instead of one boolean.
     */
    void gotTypingAction(RecipientKey sender, RecipientKey channelRecipientKey, boolean started, boolean stopped);
    void gotCallUpdate(Call call);
    void gotCanvasUpdate(CanvasDbRecord canvas);
    void gotContactRecord(ContactRecord contactRecord);
    void recipientUpdateNeeded(RecipientKey recipientKey);
    void setConfigProperty(String key, String value);
    void updateAccount(Account account);
    void updateGroupRecord(GroupRecord groupRecord);
    void updateProfile(UserRecord userRecord);
    void updateUser(UserRecord userRecord);
    void updatedDraft(DraftRecord draft);
    void clearedDraft(ChannelKey channelKey);
}
