/*
 * Handles sync messages sent by the account's other linked devices, and builds outgoing requests
 * for attachment backfill. processSyncMessage is the entry point: it tests each optional part of
 * the incoming SyncMessage in turn, since one message can carry several, and routes each part to a
 * private handler or to a collaborator from EquationManager (SignalBridge, call manager,
 * attachment service). Most handlers first write the change to the SQLite storage bean, then push
 * it to the MessagingClient when one is attached. Contacts and keys parts run on new threads, so
 * their work can finish after processSyncMessage returns. A message with no recognized part makes
 * processSyncMessage throw.
 */
package io.pelvilin.equation.incoming;

import com.google.protobuf.ByteString;
import com.google.protobuf.ProtocolStringList;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.groups.GroupService;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.signal.SignalBridge;
import io.pelvilin.equation.user.Account;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.user.UserService;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

import org.signal.libsignal.protocol.InvalidMessageException;
import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.api.kbs.MasterKey;
import org.whispersystems.signalservice.api.storage.StorageKey;
import org.whispersystems.signalservice.internal.SignalServiceProtos;
import org.whispersystems.signalservice.internal.SignalServiceProtos.DataMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.EditMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Envelope;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage;

/**
 * Keeps no mutable state of its own; all collaborators come from the EquationManager passed to the
 * constructor.
 */
public class SyncMessageProcessor {
    private static final Logger LOG = Logger.getLogger(SyncMessageProcessor.class.getName());
    private final EquationManager equation;
    private final SqliteStorageBean sqliteStorageBean;
    private final SignalBridge signalBridge;
    private final UserService userService;
    private final GroupService groupService;

    /**
     * Storage, bridge, user and group services are captured once here, while the client is looked
     * up again on every getClient call.
     */
    public SyncMessageProcessor(EquationManager equation) {
        this.equation = equation;
        this.sqliteStorageBean = equation.getSqliteStorageBean();
        this.signalBridge = equation.getSignalBridge();
        this.userService = equation.getUserService();
        this.groupService = equation.getGroupService();
    }

    /**
     * Callers in this class test the result for null before each use, so storage updates still
     * happen when no client is attached.
     */
    public MessagingClient getClient() {
        return equation.getWaveClient();
    }

    /**
     * Send a SyncMessage to request that some attachments are resent or backfilled.
     */
    public void requestBackfill(final MessageRecord message) {
        // Builds the request with createRequestBackfill, then hands it to SignalBridge for
        // sending.
        SignalServiceProtos.SyncMessage syncMessage = createRequestBackfill(message);
        signalBridge.sendSyncMessage(syncMessage);
    }

    /**
     * The target message is identified by its conversation, its author's ACI and its sent
     * timestamp. The recipient key must resolve to a stored recipient, because the lookup result
     * is used without a null check.
     */
    public SignalServiceProtos.SyncMessage createRequestBackfill(final MessageRecord message) {
        RecipientKey recipientKey = message.receiverKey();
        // recipientKey might be a group or a single user
        RecipientRecord recipient = sqliteStorageBean.getRecipientData().findByKey(recipientKey);
        SignalServiceProtos.ConversationIdentifier.Builder ciBuilder = SignalServiceProtos.ConversationIdentifier.newBuilder();
        // A group conversation is addressed by the serialized group identifier; any other
        // recipient is addressed by the peer's ACI string.
        if (recipient.isGroup()) {
            // we have now to find the group
            byte[] groupId = groupService.getGroupByRecipientKey(recipientKey).getGroupIdentifier().serialize();
            ciBuilder.setThreadGroupId(ByteString.copyFrom(groupId));
        } else {
            UserRecord recipientFromStorage = userService.getUserByRecipientKey(recipientKey);
            ServiceId.Aci aci = recipientFromStorage.aci();
            ciBuilder.setThreadServiceId(aci.toServiceIdString());
        }
        // now we need to set the other parameters.
        SignalServiceProtos.SyncMessage.AttachmentBackfillRequest abfr =
            SignalServiceProtos.SyncMessage.AttachmentBackfillRequest.newBuilder()
                .setTargetConversation(ciBuilder)
                .setTargetMessage(SignalServiceProtos.AddressableMessage.newBuilder()
                    .setAuthorServiceId(message.sender().aci().toServiceIdString())
                        .setSentTimestamp(message.dateSent()).build()
                ).build();
        return SignalServiceProtos.SyncMessage.newBuilder()
                .setAttachmentBackfillRequest(abfr)
                .build();
    }

    /**
     * Each part is tested with its own if, not else-if, so a message carrying both sent and read
     * parts runs both handlers in the order below. Exceptions from the handlers propagate to the
     * caller.
     */
    public void processSyncMessage(Envelope envelope, SyncMessage sssm, UserRecord sender, RecipientRecord threadRecipient) throws InvalidMessageException, IOException {
        LOG.info( "Processing incoming SyncMessage for threadRecipient = " + threadRecipient);
        boolean processed = false;
        if (sssm.hasContacts()) { // Signal sends over our contacts
            asyncProcessContactsMessage(sssm.getContacts());
            processed = true;
        }
        if (sssm.hasSent()) { // Signal sends over sent transcripts
            processSentTranscriptMessage(envelope, sssm.getSent(), sender, threadRecipient);
            processed = true;
        }
        if (sssm.hasKeys()) {
            asyncProcessKeysMessage(sssm.getKeys());
            processed = true;
        }
        if (sssm.getReadCount() > 0) {
            // The envelope timestamp, not the local clock, becomes the expiry start time for
            // disappearing messages read on another device.
            processReadMessages(sssm.getReadList(), envelope.getTimestamp());
            processed = true;
        }
        if (sssm.getViewedCount() > 0) {
            processViewedStories(sssm.getViewedList());
            processed = true;
        }
        if (sssm.hasBlocked()) {
            // The blocked list always arrives as a block operation, so true is passed.
            processSyncBlocked(sssm.getBlocked(), true);
            processed = true;
        }
        if (sssm.hasFetchLatest()) {
            processFetchTypeMessage(sssm.getFetchLatest());
            processed = true;
        }
        if (sssm.getStickerPackOperationCount() > 0) {
            signalBridge.processStickerPackOperationMessage(sssm.getStickerPackOperationList());
            processed = true;
        }
        if (sssm.hasConfiguration()) {
            processConfigurationMessage(sssm.getConfiguration());
            processed = true;
        }
        // A request is only logged, but still counts as processed so it does not reach the
        // exception below.
        if (sssm.hasRequest()) {
            LOG.warning("Sync Request message received, we ignore that.");
            LOG.info("Request = "+ sssm.getRequest());
            processed = true;
        }
        if (sssm.hasCallEvent()) {
            equation.getWaveCallManager().processCallEvent(sssm.getCallEvent());
            processed = true;
        }
        if (sssm.hasCallLinkUpdate()) {
            equation.getWaveCallManager().processCallLinkUpdate(sssm.getCallLinkUpdate());
            processed = true;
        }
        if (sssm.hasCallLogEvent()) {
            equation.getWaveCallManager().processCallLogEvent(sssm.getCallLogEvent());
            processed = true;
        }
        if (sssm.hasAttachmentBackfillResponse()) {
            equation.getAttachmentService().processBackfillResponse(sssm.getAttachmentBackfillResponse());
            processed = true;
        }
        // Reached when none of the tests above matched, for example for an empty SyncMessage.
        if (!processed) {
            System.err.println("DIDN'T PROCESS "+sssm);
            throw new RuntimeException("Unprocessed sync msg ");
        }
        LOG.info( "Processed INCOMING SyncMessage.");
    }

    /**
     * Each Read entry is matched to a stored message by the sender's recipient key and the sent
     * timestamp. Each found message is marked read and its expiry may be started, and the latest
     * read timestamp per conversation is collected. Example: reads at 100 and 250 in conversation
     * A and at 300 in B yield {A:250, B:300}, and so two client updates.
     */
    private void processReadMessages(List<SyncMessage.Read> messages, final long expireStarted) {
        //TODO if nearly nothing has changed, don't send a lot of traffic!
        Map<RecipientKey, Long> receiverKey_timestamp = new HashMap<>();
        boolean notifyCollector = false;
        for (SyncMessage.Read msg : messages) {
            // UUID.fromString throws IllegalArgumentException on a malformed ACI string, which
            // ends the whole method, including entries after this one.
            ServiceId.Aci senderId = new ServiceId.Aci(UUID.fromString(msg.getSenderAci()));
            UserRecord sender = userService.getUserByServiceId(senderId);
            //TODO we should always also get a receiver, that would avoid the need for a timestamp based search.
            MessageDbRecord message = sqliteStorageBean.getMessageData().getByFromRecipientKeyAndDateSent(
                    sender.recipient().key(),
                    msg.getTimestamp());
            // An unknown message is skipped, so the other entries in the batch are still applied.
            if (message == null) {
                LOG.info("Can't find message from read notification with senderkey "+sender.recipient().key()+ " and timestamp = "+msg.getTimestamp() +", might be expired and deleted");
                continue;
            }
            sqliteStorageBean.getMessageData().markRead(message.key(), true);
            if (getClient() != null) {
                //TODO we don't know the from recipient anymore, we have to check the message table for that.
                getClient().gotMessageRead(equation.getMessageRecordFromDb(message), true);
            }

            LOG.info("Got read message for "+ message.receiverKey() + " with expin = "+message.expiresIn() + " and started = "+message.expireStarted());
            // The timer is started only once: a message with expiresIn 0, or with an expireStarted
            // already set, keeps its value.
            if (message.expiresIn() > 0 && message.expireStarted() == 0) {
                sqliteStorageBean.getMessageData().updateExpireStarted(message.key(), expireStarted);
                LOG.info("expireStarted = "+expireStarted+" and exp = "+message.expiresIn() + " for "+ message.key());
                notifyCollector = true;
            }

            // Keep the latest read timestamp per conversation.
            Long v = receiverKey_timestamp.get(message.receiverKey());
            // A later timestamp replaces an earlier one; a duplicate or older timestamp for the
            // same conversation leaves the map unchanged.
            if (v == null || (v < msg.getTimestamp())) {
                receiverKey_timestamp.put(message.receiverKey(), msg.getTimestamp());
            }
        }
        // The collector is triggered at most once per batch, and only if some expiry timer was
        // started.
        if (notifyCollector) {
            equation.getMessageCollector().trigger();
        }
        // Don't notify the client for every single message, only send one notification.
        // We do one call for each conversation.
        for (Map.Entry<RecipientKey, Long> entry : receiverKey_timestamp.entrySet()) {
            RecipientKey receiverKey = entry.getKey();
            long time = entry.getValue();
            // update last read on ChannelData
            ChannelRecord channelRecord = equation.getChannelByRecipientKey(receiverKey);
            // lastRead only moves forward: with a stored lastRead of 500 and a time of 400,
            // nothing is written and the client is not notified.
            if (time > channelRecord.lastRead()) {
                sqliteStorageBean.getChannelData().updateLastRead(channelRecord.key(), time);
                // Counts the conversation's messages after the new read time, which the client
                // receives as the remaining unread count.
                int unreadCount = sqliteStorageBean.getMessageData().getNumberOfMessagesAfter(receiverKey, time);
                LOG.info("check unread messages will return " + unreadCount);
                if (getClient() != null) {
                    getClient().gotReadUpdate(
                            receiverKey, //TODO this might be a group
                            time,
                            unreadCount
                    );
                }
            }
        }
    }

    /**
     * Handles a transcript of a message this account sent from another device. The destination
     * comes from the string service id, is replaced by the binary service id when that is present,
     * and is replaced by the group when the data message names a known group. It may stay null.
     */
    private void processSentTranscriptMessage(Envelope envelope, SyncMessage.Sent transcriptMsg, UserRecord sender,
                                              RecipientRecord channelRecipient)  {
        LOG.info("ProcessSentTranscriptMessage for message with ID "+ transcriptMsg.getTimestamp());
        LOG.info("sender = "+sender.key()+" and channelRecipient = "+ channelRecipient.key());
        RecipientRecord realDestination = null;
        ServiceId destServiceId = null;
        if (transcriptMsg.hasDestinationServiceId()) {
            String destid = transcriptMsg.getDestinationServiceId();
            // The string form is always parsed as an ACI.
            destServiceId = new ServiceId.Aci(UUID.fromString(destid));
        }
        if (transcriptMsg.hasDestinationServiceIdBinary()) {
            byte[] bytes = transcriptMsg.getDestinationServiceIdBinary().toByteArray();
            try {
                // The binary form is parsed into a ServiceId of its own type; if parsing fails,
                // any value taken from the string form is kept.
                destServiceId = ServiceId.parseFromBinary(bytes);
            } catch (ServiceId.InvalidServiceIdException ex) {
                LOG.severe("Got wrong bytes, not much we can do.");
                ex.printStackTrace();
            }
        }
        if (destServiceId != null) {
            // The user found here becomes the destination unless a group replaces it below.
            UserRecord destUser = userService.getUserByServiceId(destServiceId);
            realDestination = destUser.recipient();
        }

        if (transcriptMsg.hasMessage()) {
            DataMessage message = transcriptMsg.getMessage();
            if (message.hasGroupCallUpdate()) {
                LOG.warning("GROUPCALLUPDATE");

            }

            // The group is looked up by its V2 master key; an unknown group gives null, which
            // keeps the user destination.
            GroupRecord group = message.hasGroupV2()
                    ?  equation
                    .getGroupByMasterKey(message.getGroupV2().getMasterKey().toByteArray())
                    .orElse(null) : null;
            if (group!=null) {
                realDestination = group.recipient();
            }

            boolean handled = false;
            // An expiration timer update is only logged here; the data message still goes to
            // processDataMessage below.
            if (message.hasFlags()) {
                int flag = message.getFlags();
                if (flag == DataMessage.Flags.EXPIRATION_TIMER_UPDATE_VALUE) {
                    LOG.info("This is an update to the expiration timer");
                }

            }
            if (!handled) {
                signalBridge.processDataMessage(envelope, message, sender, realDestination);
            }
        }
        // A story transcript throws, which also ends processSyncMessage for this message.
        if (transcriptMsg.hasStoryMessage()) {
            throw new RuntimeException("NYI");
        }
        // The edited content is processed together with the target sent timestamp, which names the
        // original message being edited. realDestination may already hold the group set by the
        // data message path above.
        if (transcriptMsg.hasEditMessage()) {
            EditMessage editMessage = transcriptMsg.getEditMessage();
            DataMessage dataMessage = editMessage.getDataMessage();

            GroupRecord group = dataMessage.hasGroupV2()
                    ?  equation
                    .getGroupByMasterKey(dataMessage.getGroupV2().getMasterKey().toByteArray())
                    .orElse(null) : null;

            if (group!=null) {
                realDestination = group.recipient();
            }
            signalBridge.processDataMessage(envelope,
                    editMessage.getDataMessage(),
                    sender,
                    realDestination,
                    editMessage.getTargetSentTimestamp());

        }

    }

    /**
     * ACIs and group ids are handled independently; the helpers log and skip unknown entries, so
     * one unknown id does not stop the rest.
     */
    private void processSyncBlocked(SyncMessage.Blocked blocked, boolean block) {
        ProtocolStringList acisList = blocked.getAcisList();
        for (String aci : acisList) {
            blockUserByAci(new ServiceId.Aci(UUID.fromString(aci)), true);
        }
        List<ByteString> groupIdsList = blocked.getGroupIdsList();
        for (ByteString bs : groupIdsList) {
            blockGroupById(bs.toByteArray(), block);
        }
    }

    /**
     * Returns true after updating a known user, false if no user matches the ACI. Nothing is
     * stored for unknown users.
     */
    private boolean blockUserByAci(ServiceId.Aci aci, boolean blocked) {
        Optional<UserRecord> user = userService.getOptionalUserByServiceId(aci);
        if (user.isPresent()) {
            LOG.info("We have to "+ (blocked?" block ":" accept ")+  aci );
            sqliteStorageBean.getRecipientData().setBlocked(user.get().recipient().key(), blocked);
            if (getClient() != null) {
                // The user is fetched again after setBlocked so the client receives the stored
                // blocked state rather than the record read before the update.
                getClient().updateUser(userService.getUserByUserKey(user.get().key()));
            }
            return true;
        } else {
            LOG.info("We have to "+ (blocked?" block ":" accept ")+  aci + " but have no clue about this user.");
            return false;
        }
    }

    private boolean blockGroupById(byte[] groupIdentifier, boolean block) {
        // The lookup may return null; the log line before the check then prints null.
        GroupRecord target = equation.getGroupByGroupIdentifier(groupIdentifier);
        LOG.info("Need to "+(block?"block ":"unblock ") +target);
        if (target==null) {
            LOG.info("We don't know a group with identifier "+Arrays.toString(groupIdentifier));
            return false;
        } else {
            sqliteStorageBean.getRecipientData().setBlocked(target.recipient().key(), block);
            if (getClient() != null) {
                // The group is fetched again after the update so the client gets the record with
                // the new blocked flag.
                getClient().updateGroupRecord(equation.getGroupByGroupIdentifier(groupIdentifier));
            }
            return true;
        }
    }

    /**
     * Only read receipts and typing indicators are handled, each only when present. The booleans
     * go to the client as the strings "true" or "false" under fixed property names, and nothing is
     * stored locally.
     */
    private void processConfigurationMessage(SyncMessage.Configuration msg) {
        if (msg.hasReadReceipts()) {
            Boolean cf = msg.getReadReceipts();
            LOG.info("Process readReceipt configuration: "+cf);
            if (getClient() != null) {
                getClient().setConfigProperty("readReceiptEnable", cf.toString());
            }
        }
        if (msg.hasTypingIndicators()) {
            Boolean cf = msg.getTypingIndicators();
            LOG.info("Process typingIndicator configuration: "+cf);
            if (getClient() != null) {
                getClient().setConfigProperty("typingIndicatorEnable", cf.toString());
            }

        }
    }

    /**
     * LOCAL_PROFILE starts an asynchronous profile fetch and returns at once; STORAGE_MANIFEST
     * starts a storage sync; other types are ignored.
     */
    private void processFetchTypeMessage(SyncMessage.FetchLatest fetchType) {
        if (SyncMessage.FetchLatest.Type.LOCAL_PROFILE == fetchType.getType()) {
            LOG.info("Request our profile");
            Account account = equation.getAccount();
            equation.retrieveAndStoreProfile(account.getUser().aci(), account.getUser().profileKey())
                .thenAccept(myProfile -> {
                    LOG.info("Got our profile/account, notify client");
                    UserRecord userRecord = userService.getUserByServiceId(account.getUser().aci());
                    account.setUser(userRecord);
                    if (getClient() != null) {
                        getClient().updateProfile(userRecord);
                        getClient().updateAccount(account);
                    }
                }).exceptionally(ex -> {
                    LOG.severe("Error getting local profile: "+ex);
                    return null;
            });
        }
        if (SyncMessage.FetchLatest.Type.STORAGE_MANIFEST == fetchType.getType()) {
            equation.syncStorage();
        }
    }

    /**
     * A new thread is started for each message, and the caller marks the part as processed without
     * waiting for it.
     */
    private void asyncProcessContactsMessage(final SyncMessage.Contacts msg) {
        Thread t = new Thread("asyncContact") {
            @Override
            public void run() {
                LOG.info("AsyncProcessContact scheduled processContactsMessage, execute now on "+this);
                processContactsMessage(msg);
                LOG.info("AsyncProcessContact scheduled processContactsMessage, executed.");
            }
        };
        LOG.info("Scheduling processContactsMessage, delegated to "+t);
        t.start();
    }

    /**
     * Only logs; the contact data in the message is not read.
     */
    private void processContactsMessage(final SyncMessage.Contacts msg) {
        LOG.info("DONT Processing contactsync msg");
        LOG.info("WaveManager has done reading/sync contacts ");
    }

    /**
     * As with contacts, a new thread is started per message, so storage sync triggered by the keys
     * can overlap with later incoming messages.
     */
    private void asyncProcessKeysMessage(final SyncMessage.Keys msg) {
        Thread t = new Thread("asyncKeys") {
            @Override
            public void run() {
                LOG.info("AsyncProcessKeys scheduled processKeysMessage, execute now on "+this);
                processKeysMessage(msg);
                LOG.info("AsyncProcessKey scheduled processKeysMessage, executed.");
            }
        };
        LOG.info("Scheduling processKeysMessage, delegated to "+t);
        t.start();
    }

    /**
     * The master key is stored first, then the storage service key derived from it, and only after
     * both are saved does the storage sync start. A keys message without a master key does
     * nothing.
     */
    private void processKeysMessage(SignalServiceProtos.SyncMessage.Keys keysMessage) {
        LOG.info("ProcessKeysMessage");
        if (keysMessage.hasMaster()) {
            LOG.info("Set master key");
            byte[] mkb =  keysMessage.getMaster().toByteArray();
            sqliteStorageBean.account().setMasterKey(mkb);
            MasterKey masterKey = new MasterKey(mkb);
            StorageKey storageKey = masterKey.deriveStorageServiceKey();
            sqliteStorageBean.storage().setStorageKey(storageKey);
            LOG.info("Also stored storage key");
            equation.syncStorage();
        }
    }


    /**
     * Each viewed story entry is only logged; nothing is stored.
     */
    private void processViewedStories(List<SyncMessage.Viewed> stories)  {
        for (SyncMessage.Viewed msg : stories) {
            LOG.info("TODO! process viewed story for "+msg);
            //TODO mark the story as viewed.. put in our storage.
        }
    }

}
