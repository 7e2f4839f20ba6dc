package io.pelvilin.equation;

import com.google.protobuf.ByteString;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.message.ReceiptType;
import io.pelvilin.clientdata.poll.PollDbRecord;
import io.pelvilin.clientdata.poll.PollKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.model.PollRecord;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.util.UnidentifiedAccessUtil;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.api.crypto.ContentHint;
import org.whispersystems.signalservice.api.messages.SendMessageResult;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

/**
 * Polls: a poll is a message (its body is the question) with a poll record; votes are kept per voter.
 */
public class PollService {

    private static final Logger LOG = Logger.getLogger(PollService.class.getName());

    private final EquationManager equation;
    private final SqliteStorageBean storageBean;

    public PollService(EquationManager equation, SqliteStorageBean storageBean) {
        this.equation = equation;
        this.storageBean = storageBean;
    }

    public PollRecord createPoll(RecipientKey recipientKey, String question, List<String> options, boolean multiple) {
        UserRecord self = equation.getAccount().getUser();
        long timestamp = System.currentTimeMillis();
        MessageKey messageKey = storePollMessage(self.key(), recipientKey, question, timestamp);
        PollKey pollKey = storageBean.getPollData().createPoll(messageKey, question, options, multiple);
        notifyClient(messageKey);
        SignalServiceProtos.DataMessage.Builder builder = SignalServiceProtos.DataMessage.newBuilder()
                .setTimestamp(timestamp)
                .setPollCreate(SignalServiceProtos.DataMessage.PollCreate.newBuilder()
                        .setQuestion(question).addAllOptions(options).setAllowMultiple(multiple));
        send(recipientKey, builder, storageBean.getMessageData().findByKey(messageKey));
        return getPollRecord(storageBean.getPollData().findByKey(pollKey));
    }

    public void createVote(PollKey pollKey, List<Integer> votes) {
        PollDbRecord poll = storageBean.getPollData().findByKey(pollKey);
        MessageDbRecord message = storageBean.getMessageData().findByKey(poll.messageKey());
        UserRecord author = equation.getUserService().getUserByUserKey(message.senderKey());
        storageBean.getPollData().setVote(pollKey, equation.getAccount().getUser().key(), votes);
        notifyClient(message.key());
        SignalServiceProtos.DataMessage.Builder builder = SignalServiceProtos.DataMessage.newBuilder()
                .setTimestamp(System.currentTimeMillis())
                .setPollVote(SignalServiceProtos.DataMessage.PollVote.newBuilder()
                        .setTargetAuthorAci(author.aci().toServiceIdString())
                        .setTargetSentTimestamp(message.dateSent())
                        .addAllOptionIndexes(votes));
        send(message.receiverKey(), builder, null);
    }

    public PollRecord getPollRecordByMessageKey(MessageKey messageKey) {
        return getPollRecord(storageBean.getPollData().findByMessageKey(messageKey));
    }

    public void processIncomingPoll(UserKey sender, RecipientRecord conversation, SignalServiceProtos.DataMessage.PollCreate pollCreate, long timestamp) {
        RecipientKey senderRecipient = equation.getUserService().getUserByUserKey(sender).recipient().key();
        MessageDbRecord existing = storageBean.getMessageData().getByFromRecipientKeyAndDateSent(senderRecipient, timestamp);
        if (existing != null && storageBean.getPollData().findByMessageKey(existing.key()) != null) {
            LOG.info("We already have the poll sent at " + timestamp);
            return;
        }
        MessageKey messageKey = storePollMessage(sender, conversation.key(), pollCreate.getQuestion(), timestamp);
        storageBean.getPollData().createPoll(messageKey, pollCreate.getQuestion(), pollCreate.getOptionsList(),
                pollCreate.getAllowMultiple());
        notifyClient(messageKey);
    }

    /**
     * Counts the vote on our copy of the poll.
     * @param group the group the vote came in, or null for a direct conversation
     */
    public void processIncomingVote(UserKey voter, GroupRecord group, SignalServiceProtos.DataMessage.PollVote vote) {
        UserRecord author = equation.getUserService().getUserByServiceId(new ServiceId.Aci(UUID.fromString(vote.getTargetAuthorAci())));
        MessageDbRecord message = storageBean.getMessageData().getByFromRecipientKeyAndDateSent(author.recipient().key(),
                vote.getTargetSentTimestamp());
        PollDbRecord poll = message == null ? null : storageBean.getPollData().findByMessageKey(message.key());
        if (poll == null || (group != null && !group.recipient().key().equals(message.receiverKey()))) {
            LOG.warning("Vote for a poll we do not have: " + vote.getTargetAuthorAci() + " at " + vote.getTargetSentTimestamp());
            return;
        }
        storageBean.getPollData().setVote(poll.key(), voter, vote.getOptionIndexesList());
        notifyClient(message.key());
    }

    private MessageKey storePollMessage(UserKey sender, RecipientKey conversation, String question, long timestamp) {
        InsertMessageRequest request = new InsertMessageRequest();
        request.setSenderKey(sender);
        request.setReceiverKey(conversation);
        request.setContent(question);
        request.setTimestamp(timestamp);
        request.setExpiration(storageBean.getRecipientData().findByKey(conversation).expireMessages());
        return storageBean.getMessageData().insertMessage(request);
    }

    private PollRecord getPollRecord(PollDbRecord db) {
        return db == null ? null : new PollRecord(db.key(), db.messageKey(), db.question(), db.options(), db.multiple(),
                storageBean.getPollData().getVotes(db.key()));
    }

    private void notifyClient(MessageKey messageKey) {
        if (equation.getWaveClient() != null) {
            equation.getWaveClient().gotMessageRecord(equation.getMessageByKey(messageKey));
        }
    }

    /**
     * Sends the data message to the conversation in the background; a stored message is marked SENT on success.
     */
    private void send(RecipientKey conversation, SignalServiceProtos.DataMessage.Builder builder, MessageDbRecord message) {
        UserRecord self = equation.getAccount().getUser();
        if (self.profileKey() != null) {
            builder.setProfileKey(ByteString.copyFrom(self.profileKey()));
        }
        RecipientRecord recipient = storageBean.getRecipientData().findByKey(conversation);
        CompletableFuture.runAsync(() -> {
            try {
                if (recipient.isGroup()) {
                    GroupRecord group = storageBean.getGroupData().getGroupByRecipientKey(conversation);
                    builder.setGroupV2(SignalServiceProtos.GroupContextV2.newBuilder()
                            .setMasterKey(ByteString.copyFrom(group.masterKeyBytes())).setRevision(group.revision()));
                    equation.getSignalBridge().sendSignalGroupMessage(builder, message, group, 0, null);
                } else {
                    UserRecord user = equation.getUserService().getUserByRecipientKey(conversation);
                    var access = Optional.of(UnidentifiedAccessUtil.getUnidentifiedAccessPair(user.sealedSenderMode(),
                            user.profileKey(), self.profileKey()));
                    SendMessageResult result = equation.getSignalBridge().getSignalSender().sendDataMessage(
                            new SignalServiceAddress(user.serviceId()), access, ContentHint.RESENDABLE, builder, true, false, null);
                    if (result.isSuccess() && message != null) {
                        storageBean.getMessageData().updateReceiptStatus(message.key(), ReceiptType.SENT, message.dateSent());
                    }
                }
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Could not send poll message to " + conversation, ex);
            }
        });
    }
}
