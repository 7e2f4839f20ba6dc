/*
 * Creates polls and votes locally and sends them, and records polls and votes that arrive. A poll
 * is stored as a message plus a poll record keyed by that message. Polls are identified by author
 * and sent timestamp, both when voting and when matching incoming votes. Each store or vote pushes
 * the updated message to the client if one is connected. Sending runs asynchronously, and failures
 * are only logged.
 */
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
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.internal.SignalServiceProtos.DataMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.GroupContextV2;

// A poll is a message (its body is the question) with a poll record; votes are kept per voter.
public class PollService {

    private static final Logger LOG = Logger.getLogger(PollService.class.getName());

    private final EquationManager eq;
    private final SqliteStorageBean db;

    public PollService(EquationManager eq, SqliteStorageBean db) {
        this.eq = eq;
        this.db = db;
    }

    /**
     * The same timestamp is used for the stored message and the sent poll, so votes naming that
     * timestamp match it locally. The message is stored before sending, and the method returns
     * without waiting for the send.
     */
    public PollRecord createPoll(RecipientKey recipientKey, String question, List<String> options, boolean multiple) {
        long now = System.currentTimeMillis();
        MessageKey key = store(eq.getAccount().getUser().key(), recipientKey, question, options, multiple, now);
        send(recipientKey, DataMessage.newBuilder().setTimestamp(now).setPollCreate(DataMessage.PollCreate.newBuilder()
                .setQuestion(question).addAllOptions(options).setAllowMultiple(multiple)), db.getMessageData().findByKey(key));
        return getPollRecordByMessageKey(key);
    }

    public void createVote(PollKey pollKey, List<Integer> votes) {
        // The account's own vote is stored before sending. The outgoing vote names the poll by its
        // author's ACI and its sent time. A null message is passed, so no receipt status is
        // updated.
        MessageDbRecord m = db.getMessageData().findByKey(db.getPollData().findByKey(pollKey).messageKey());
        vote(pollKey, eq.getAccount().getUser().key(), votes, m);
        send(m.receiverKey(), DataMessage.newBuilder().setTimestamp(System.currentTimeMillis())
                .setPollVote(DataMessage.PollVote.newBuilder().setTargetSentTimestamp(m.dateSent()).addAllOptionIndexes(votes)
                        .setTargetAuthorAci(eq.getUserService().getUserByUserKey(m.senderKey()).aci().toServiceIdString())), null);
    }

    public PollRecord getPollRecordByMessageKey(MessageKey messageKey) {
        PollDbRecord p = db.getPollData().findByMessageKey(messageKey);
        return p == null ? null : new PollRecord(p.key(), p.messageKey(), p.question(), p.options(), p.multiple(),
                db.getPollData().getVotes(p.key()));
    }

    public void processIncomingPoll(UserKey sender, RecipientRecord conversation, DataMessage.PollCreate poll, long timestamp) {
        // Acts as a duplicate guard: a poll already stored for this sender and timestamp is not
        // stored again.
        if (find(eq.getUserService().getUserByUserKey(sender), timestamp) == null) {
            store(sender, conversation.key(), poll.getQuestion(), poll.getOptionsList(), poll.getAllowMultiple(), timestamp);
        }
    }

    // group is the group the vote came in, or null for a direct conversation
    public void processIncomingVote(UserKey voter, GroupRecord group, DataMessage.PollVote vote) {
        // UUID.fromString throws IllegalArgumentException on a malformed author string.
        UserRecord author = eq.getUserService().getUserByServiceId(new ServiceId.Aci(UUID.fromString(vote.getTargetAuthorAci())));
        MessageDbRecord m = find(author, vote.getTargetSentTimestamp());
        // In a group, a vote must target a poll stored in that same group; for a direct
        // conversation any matching poll is accepted. Votes that fail these checks are logged and
        // dropped.
        if (m == null || group != null && !group.recipient().key().equals(m.receiverKey())) {
            LOG.warning("Vote for an unknown poll");
        } else {
            vote(db.getPollData().findByMessageKey(m.key()).key(), voter, vote.getOptionIndexesList(), m);
        }
    }

    private MessageDbRecord find(UserRecord author, long timestamp) {
        // Returns null unless a message from this author with this timestamp exists and has a poll
        // record.
        MessageDbRecord m = db.getMessageData().getByFromRecipientKeyAndDateSent(author.recipient().key(), timestamp);
        return m == null || db.getPollData().findByMessageKey(m.key()) == null ? null : m;
    }

    private void vote(PollKey poll, UserKey voter, List<Integer> votes, MessageDbRecord m) {
        db.getPollData().setVote(poll, voter, votes);
        notifyClient(m.key());
    }

    private MessageKey store(UserKey sender, RecipientKey conversation, String question, List<String> options, boolean multiple, long timestamp) {
        InsertMessageRequest r = new InsertMessageRequest();
        r.setSenderKey(sender);
        r.setReceiverKey(conversation);
        r.setContent(question);
        r.setTimestamp(timestamp);
        // The poll message inherits the conversation's disappearing timer.
        r.setExpiration(db.getRecipientData().findByKey(conversation).expireMessages());
        MessageKey key = db.getMessageData().insertMessage(r);
        db.getPollData().createPoll(key, question, options, multiple);
        notifyClient(key);
        return key;
    }

    private void notifyClient(MessageKey key) {
        if (eq.getWaveClient() != null) {
            eq.getWaveClient().gotMessageRecord(eq.getMessageByKey(key));
        }
    }

    // Sends in the background; a stored message is marked SENT on success.
    private void send(RecipientKey to, DataMessage.Builder b, MessageDbRecord m) {
        UserRecord self = eq.getAccount().getUser();
        // Attaches the account's own profile key to every outgoing poll message.
        b.setProfileKey(ByteString.copyFrom(self.profileKey()));
        // Runs on the common ForkJoinPool, and the caller does not wait for it.
        CompletableFuture.runAsync(() -> {
            try {
                if (db.getRecipientData().findByKey(to).isGroup()) {
                    GroupRecord g = db.getGroupData().getGroupByRecipientKey(to);
                    // Group messages carry the group master key and its current stored revision.
                    b.setGroupV2(GroupContextV2.newBuilder().setMasterKey(ByteString.copyFrom(g.masterKeyBytes())).setRevision(g.revision()));
                    eq.getSignalBridge().sendSignalGroupMessage(b, m, g, 0, null);
                } else {
                    UserRecord u = eq.getUserService().getUserByRecipientKey(to);
                    // The unidentified access pair is built from the recipient's sealed sender
                    // mode and both profile keys. Only a successful direct send of a stored
                    // message records SENT, using the message's original date.
                    if (eq.getSignalBridge().getSignalSender().sendDataMessage(new SignalServiceAddress(u.serviceId()),
                            Optional.of(UnidentifiedAccessUtil.getUnidentifiedAccessPair(u.sealedSenderMode(), u.profileKey(), self.profileKey())),
                            ContentHint.RESENDABLE, b, true, false, null).isSuccess() && m != null) {
                        db.getMessageData().updateReceiptStatus(m.key(), ReceiptType.SENT, m.dateSent());
                    }
                }
            } catch (Exception ex) {
                // Errors are logged only; the caller's stored poll or vote stays as it is.
                LOG.log(Level.SEVERE, "Poll send failed", ex);
            }
        });
    }
}
