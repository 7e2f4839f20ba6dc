/*
 * Turns decrypted Signal content (data, receipt, typing, story and call messages) into local
 * database rows and client notifications. shouldIgnore is the filter that decides whether content
 * from a sender in a channel is dropped, and the process methods then handle the kinds of content
 * that remain. processDataMessage is the main path: it collects body ranges, attachments, quotes,
 * timer and thread data into one InsertMessageRequest, stores it, and notifies the
 * MessagingClient. Deferred work runs only after that insert. State is shared through
 * SqliteStorageBean and the EquationManager services, and the waveClient field can be swapped at
 * runtime through setMessagingClient.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.attachment.AttachmentKey;
import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.InfoMessage;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.message.ReceiptDbRecord;
import io.pelvilin.clientdata.message.ReceiptKey;
import io.pelvilin.clientdata.message.ReceiptProtocol;
import io.pelvilin.clientdata.message.ReceiptType;
import io.pelvilin.clientdata.message.StoryType;
import io.pelvilin.clientdata.quote.QuoteData;
import io.pelvilin.clientdata.quote.QuoteKey;
import io.pelvilin.clientdata.quote.QuoteRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.equation.attachment.AttachmentPointerUtil;
import io.pelvilin.equation.attachment.SignalServiceAttachmentPointer;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.model.AttachmentPointer;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.signal.SignalBridge;
import io.pelvilin.equation.user.Account;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.util.SignalServiceProtoUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.storageservice.protos.groups.local.DecryptedGroupChange;
import org.whispersystems.signalservice.api.InvalidMessageStructureException;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

/**
 * Handles incoming messages from Signal clients.
 */
public class MessageContentProcessor {

    private static final Logger LOG = Logger.getLogger(MessageContentProcessor.class.getName());
    private final SqliteStorageBean storageBean;
    private final EquationManager waveManager;
    private final WaveCallManager waveCallManager;
    private final SignalBridge signalBridge;
    private final StoryService storyService;
    private final PollService pollService;
    /**
     * Starts as the manager's client and can be replaced later by setMessagingClient, so each
     * notification goes to whichever client is set at that moment; several paths check it for null
     * before use.
     */
    private MessagingClient waveClient;

    private boolean enableBackup = false;

    /**
     * Reads the poll service, call manager and client from waveManager once, so the manager must
     * already hold them when this processor is built.
     */
    public MessageContentProcessor(SqliteStorageBean storageBean,
            EquationManager waveManager,
            StoryService storyService,
            SignalBridge signalBridge) {
        this.storageBean = storageBean;
        this.waveManager = waveManager;
        this.signalBridge = signalBridge;
        this.storyService = storyService;
        pollService = waveManager.getPollService();
        waveCallManager = waveManager.getWaveCallManager();
        waveClient = waveManager.getWaveClient();
    }
    
    public void setMessagingClient(MessagingClient client) {
        waveClient = client;
    }
    
    /**
     * Returns true when the content should be dropped. Any content type not matched below, and any
     * typing message from a sender who is not blocked, falls through to false. For example, a call
     * message is dropped only when its sender is blocked, whatever the channel is.
     */
    public boolean shouldIgnore(SignalServiceProtos.Content content, RecipientRecord senderRecipient, RecipientRecord channelRecipient) {
        
        if (content.hasDataMessage()) {
            SignalServiceProtos.DataMessage message = content.getDataMessage();

                // Ignore messages received from or to blocked group: we don't want these at all
            if (channelRecipient.isGroup() && channelRecipient.blocked()) {
                return true;
            }
            // Accept group messages from unknown senders if they are Gv2 updates or 
            // they are not visible to the user
            if (channelRecipient.isGroup()) {
                // For a group whose local record is unknown, only the sender's blocked flag
                // decides the result, so group updates from new groups still get through.
                GroupRecord group = storageBean.getGroupData().getGroupByRecipientKey(channelRecipient.key());
                if (group.isUnknown()) {
                    return senderRecipient.blocked();
                } 
                
                // Don't turn unknown senders in inactive group into active ones
                boolean isTextMessage = message.hasBody();
                // Quotes, contacts, stickers, body ranges and previews count as media here, even
                // when the message has no attachments.
                boolean isMediaMessage = message.getAttachmentsCount() > 0 ||
                        message.hasQuote() ||
                        message.getContactCount() > 0 ||
                        message.hasSticker() ||
                        message.getBodyRangesCount() > 0 ||
                        message.getPreviewCount() > 0;
                // A bit test, so this is true whenever the expiration-timer flag is set, even if
                // other flags are set with it.
                boolean isExpireMessage = (message.getFlags() & SignalServiceProtos.DataMessage.Flags.EXPIRATION_TIMER_UPDATE_VALUE) != 0;
                boolean isGv2Update = SignalServiceProtoUtil.isGroupV2Update(message);
                // Example: a known group with zero members receives a plain text message from a
                // sender who is not blocked. It counts as content, and since the group is inactive
                // it is ignored. A Gv2 update in the same group is kept, even when its sender is
                // blocked.
                boolean isContentMessage = !isGv2Update && !isExpireMessage && (isTextMessage || isMediaMessage);
                boolean isGroupActive = group.members().size() > 0;
                
                return  (isContentMessage && !isGroupActive)
                    || (senderRecipient.blocked() && !isGv2Update);
                
            } else {
                if (senderRecipient.blocked()) {
                    LOG.info("Will ignore this messge due to senderBlocked");
                }
                return senderRecipient.blocked();
            }
        } else if (content.hasCallMessage()) {
            return senderRecipient.blocked();
        } else if (content.hasTypingMessage()) {
            if (senderRecipient.blocked()) {
                return true;
            }
        } else if (content.hasStoryMessage()) {
            // Ignore stories that come from blocked groups as well
            if (channelRecipient.isGroup() && channelRecipient.blocked()) {
                return true;
            }
            return senderRecipient.blocked();
        }
        return false;
    }
    
    /**
     * Gets the client from the manager on each call rather than using the waveClient field. A
     * non-STARTED action is sent as a stop.
     */
    public void processTypingMessage(SignalServiceProtos.TypingMessage typingMessage, RecipientKey senderRecipientKey, RecipientKey channelRecipientKey) {
        LOG.info("Process typing message for sender = " + senderRecipientKey + " and channel = " + channelRecipientKey);
        boolean started = typingMessage.getAction() == SignalServiceProtos.TypingMessage.Action.STARTED;
        waveManager.getWaveClient().gotTypingAction(senderRecipientKey, channelRecipientKey, started, !started);
    }

    /**
     * Marks messages this account sent with a delivery, read or similar receipt from
     * senderRecipient, and records each receipt as its own row.
     */
    public void processReceiptMessage(SignalServiceProtos.ReceiptMessage receiptMessage, long timestamp, RecipientKey senderRecipient) {
        // The proto enum number is shifted up by one before the ReceiptType lookup. For example,
        // proto number 0 becomes 1. The same shifted value t is also passed to the client.
        int t = receiptMessage.getType().getNumber() + 1;
        ReceiptType type = ReceiptType.valueOf(t);
        // Only the first listed timestamp is used to find the channel, so the receipt is expected
        // to list at least one timestamp, and all of them are taken to be in the same channel.
        long origTimestamp = receiptMessage.getTimestamp(0);
        
        Account account = waveManager.getAccount();
        RecipientKey channelRecipientKey = findChannelRecipientBySenderAndTimeStamp(account.getUser(), origTimestamp);
        // With no locally stored message for that timestamp, the whole receipt is dropped,
        // including the per-timestamp updates below.
        if (channelRecipientKey == null) {
            return;
        }

        UserRecord userRecord = waveManager.getUserByRecipientKey(senderRecipient);

        for (long target : receiptMessage.getTimestampList()) {
            // The lookup uses this account's own recipient key as the sender, because receipts
            // always refer to messages we sent.
            MessageDbRecord record = storageBean.getMessageData().getByFromRecipientKeyAndDateSent(account.getUser().recipient().key(), target);
            if (record != null) {
                LOG.info("Got record from " + record.senderKey() + ", to = " + record.receiverKey());
                LOG.info("update receiptStatus for " + target + " to " + type);
                // The status only moves forward in ReceiptType declaration order, except that SENT
                // can always be replaced. A later receipt of an earlier type therefore leaves the
                // message status as it is, but it is still recorded below.
                if (record.receiptType() == ReceiptType.SENT || type.compareTo(record.receiptType()) > 0) {
                    storageBean.getMessageData().updateReceiptStatus(record.key(), type, timestamp);
                }
                ReceiptDbRecord rdr = new ReceiptDbRecord(
                        new ReceiptKey(),
                        userRecord.key(),
                        record.key(),
                        type,
                        timestamp,
                        ReceiptProtocol.DEFAULT);
                storageBean.getReceiptData().addReceipt(rdr);
            }
        }

        if (waveClient != null) {
            waveClient.gotReceiptMessage(userRecord.key(), channelRecipientKey, t, receiptMessage.getTimestampList(), timestamp);
        }

    }

    /**
     * Convenience overload for messages that are not edits: targetTimestamp is 0.
     */
    public void processDataMessage(SignalServiceProtos.Envelope envelope, SignalServiceProtos.DataMessage dm, UserRecord sender, RecipientRecord receiver, boolean hasPqRatchet) {
        processDataMessage(envelope, dm, sender, receiver, 0, hasPqRatchet);
    }
    
    /**
     * Builds and stores one message from a DataMessage. Remote deletes return early. Messages
     * whose receiver has no channel are logged and not stored. Post actions run last, even when
     * nothing was inserted.
     */
    public void processDataMessage(SignalServiceProtos.Envelope envelope, SignalServiceProtos.DataMessage dm, UserRecord sender, RecipientRecord receiver, long targetTimestamp, boolean hasPqRatchet) {
        LOG.info("Process PB datamessage with servertimestamp " + envelope.getServerTimestamp() 
                + " and orig = " + targetTimestamp
        );
        if (LOG.isLoggable(Level.FINEST)) {
            LOG.finest(" and sender = " + sender + " and receiver = " + receiver + " with key = " + receiver.key());
        }

        // Work that needs the new message row to exist, such as thread-root updates, is queued
        // here and run at the very end.
        List<Runnable> postActions = new LinkedList<>();
        // True when this account sent the message itself, for example from a linked device. This
        // decides receipt, read-marker and timer handling later on.
        boolean self = waveManager.getAccount().getUser().key().equals(sender.key());
        long timestamp = dm.getTimestamp();
        
        InsertMessageRequest messageRequest = new InsertMessageRequest();
        messageRequest.setSenderKey(sender.key());
        messageRequest.setReceiverKey(receiver.key());
        InfoMessage infoMessage = null;

        String content = null;
        List<AttachmentPointer> attachmentPointers = new LinkedList<>();

        if (dm.hasIsViewOnce() && dm.getIsViewOnce()) {
            messageRequest.setViewOnce(true);
        }
        
        LOG.info("PBGroup message? " + dm.hasGroupV2());
        GroupRecord groupRecord = null;
        if (dm.hasGroupV2()) {
            SignalServiceProtos.GroupContextV2 groupV2 = dm.getGroupV2();
            GroupChangeUtil gcu = new GroupChangeUtil(waveManager, waveManager.getUserService(), storageBean, waveClient);

            // Missing group revision == revision 0
            int revision = groupV2.getRevision();
            // A message at revision 0 with no body is treated as the creation of the group, and
            // the new group is announced before any change is applied.
            if (revision == 0 && !dm.hasBody()) {
                //create new group
                gcu.announceNewGroup(receiver, timestamp);
            }
            
            byte[] masterKeyBytes = groupV2.getMasterKey().toByteArray();
            groupRecord = waveManager.getGroupService().getGroupByMasterKey(masterKeyBytes);

            // If the group change fails to decrypt or apply, the exception is printed and
            // swallowed, so the rest of the message is still processed.
            if (groupV2.hasGroupChange()) {
                try {
                    DecryptedGroupChange change = waveManager.getGroupManager()
                            .decryptChange(new GroupMasterKey(masterKeyBytes), groupV2.getGroupChange().toByteArray());
                    processGroupChange(groupRecord, change, gcu, sender, receiver, timestamp, masterKeyBytes);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            
            // In the direct-message branch, the receiver's user is only looked up to log its
            // service id. The result is not otherwise used.
            UserRecord user = waveManager.getUserService().getUserByRecipientKey(receiver.key());
            LOG.info("DM, receiver recipient = " + receiver.key() + " with user key = " + user.key() + " and service id = " + user.getServiceId().get());
            String receiverUuid = user.getServiceId().get().toString();
            LOG.info("Now receiveruuid = " + receiverUuid);

        }

        List<BodyRange> bodyRanges = new ArrayList<>();
        // A range that has a mention ACI becomes a mention. Every other range becomes a style
        // range, with the proto style number mapped through EquationManager.
        for (SignalServiceProtos.BodyRange bodyRange : dm.getBodyRangesList()) {
            if (bodyRange.hasMentionAci()) {
                bodyRanges.add(BodyRange.fromMentionAci(bodyRange.getMentionAci(), bodyRange.getStart(), bodyRange.getLength()));
            } else {
                BodyRange.Style style = EquationManager.getStyleFromProto(bodyRange.getStyle().getNumber());
                bodyRanges.add(BodyRange.fromStyle(style, bodyRange.getStart(), bodyRange.getLength()));
            }
        }
        messageRequest.setBodyRanges(bodyRanges);

        if (dm.getAttachmentsCount() > 0) {
            // Attachments are saved under a directory named after the sender's key. If a pointer
            // is malformed or gives no Attachment, it is logged and skipped, and the message is
            // still stored without it.
            Path destinationDir = waveManager.SIGNAL_FX_ATTACHMENT_DIR.resolve(sender.key().toString());
            for (SignalServiceProtos.AttachmentPointer ssa : dm.getAttachmentsList()) {
                try {
                    SignalServiceAttachmentPointer ssap = AttachmentPointerUtil.createSignalAttachmentPointer(ssa);
                    Attachment att = AttachmentUtil.createAttachmentFromPointer(ssap, destinationDir);
                    if (att != null) {
                        attachmentPointers.add(new AttachmentPointer(ssap, att.getPath().toAbsolutePath().toString()));
                    } else {
                        LOG.severe("Couldn't set attachment!");
                    }
                } catch (InvalidMessageStructureException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
            }
        }

        // A remote delete replaces timestamp with the target's sent time. The target is only
        // looked up among messages from this same sender, so a sender can delete only their own
        // messages.
        if (dm.hasDelete()) {
            SignalServiceProtos.DataMessage.Delete delete = dm.getDelete();
            timestamp = delete.getTargetSentTimestamp();
            LOG.info("We have to delete msg with ts = " + timestamp);
            MessageDbRecord record = storageBean.getMessageData().getByFromRecipientKeyAndDateSent(sender.recipient().key(), timestamp);
            if (record != null) {
                // When the remote-delete cheat is active, the target message is kept and only a
                // log line is written.
                if (waveManager.hasCheatFor(CheatManager.CHEAT_REMOTE_DELETE)) {
                    LOG.info("We should delete message with timestamp " + record.dateSent() + " but we are cheating");
                } else {
                    storageBean.getMessageData().remoteDelete(record.key());
                    if (record.storyType() != StoryType.NONE) {
                        storyService.deleteStoryContents(record);
                    }
                    if (waveClient != null) {
                        if (record.storyType() != StoryType.NONE) {
                            // A story addressed to our own recipient is reported under the
                            // sender's recipient key. Any other story is reported under the
                            // recipient it was posted to.
                            if (record.receiverKey().equals(waveManager.getAccount().getUser().recipient().key())) {
                                waveClient.gotStoryRemoved(sender.recipient().key(), record.key());
                            } else {
                                waveClient.gotStoryRemoved(record.receiverKey(), record.key());
                            }
                        } else {
                            waveClient.gotMessageRemoved(record.receiverKey(), record.key(), true);
                        }
                    }
                }
            } else {
                LOG.warning("Need to delete msg with rec " + sender + " and target " + timestamp + " but can't find it");
            }
            // Returning here means a delete message never creates a row, a quote, a reaction or
            // post actions.
            return;
        }
        
        if (dm.hasSticker()) {
            // Placeholder text, which a body later in this method overwrites.
            content = "Sticker support temporarily disabled";

        }

        if (dm.hasFlags()) {
            // Exact equality, unlike the bit test in shouldIgnore: only a message whose flags are
            // just the timer update changes the stored timer and gets an info message here.
            if (dm.getFlags() == SignalServiceProtos.DataMessage.Flags.EXPIRATION_TIMER_UPDATE_VALUE) {
                LOG.info("expireTimer update");
                int newTimer = dm.getExpireTimer();
                storageBean.getRecipientData().setExpireMessages(receiver.key(), newTimer);
                // The info message names the sender's ACI only when someone else changed the
                // timer. A change made by this account passes null.
                infoMessage = waveManager.createTimerInfoMessage(newTimer, self ? null : sender.aci());
                messageRequest.setInfoMessage(infoMessage);
                waveClient.gotRecipientExpirationUpdate(receiver.key(), newTimer);

            }
        }

        // Thread replies need both the author ACI and the origin timestamp. If the root is not
        // stored locally, the reply is still stored, but without a thread root.
        if (dm.hasThreadOriginTimestamp() && dm.hasThreadAuthorAci()) {
            MessageDbRecord messageDbRecord = waveManager.getMessageService().findByAuthorAndTimestamp(dm.getThreadAuthorAci(), dm.getThreadOriginTimestamp());
            if (messageDbRecord == null) {
                LOG.severe("A threadRoot was provided, but we don't have a corresponding message.");
            } else {
                messageRequest.setThreadRootKey(messageDbRecord.key());
                postActions.add(() -> {
                    // If ensureThreadRoot returns false, the root is reloaded and pushed to the
                    // client so that it shows as a thread root.
                    if (!waveManager.getMessageService().ensureThreadRoot(messageDbRecord.key())) {
                        MessageRecord rootRecord = waveManager.getMessageByKey(messageDbRecord.key());
                        if (waveClient != null) {
                            waveClient.gotThreadRootUpdate(rootRecord);
                        }
                    }
                });
            }
        }

        if (dm.hasPollCreate()) {
            LOG.info("POLL CREATED");
            pollService.processIncomingPoll(sender.key(), receiver, dm.getPollCreate(), timestamp);
        }
        
        if (dm.hasPollVote()) {
            // Votes are passed the group record, which is null for direct messages because it is
            // only set in the group branch.
            pollService.processIncomingVote(sender.key(), groupRecord, dm.getPollVote());
        }
        
        // A message with only attachments gets an empty string as content, so it still passes the
        // content check below. A message with no body, attachments, sticker or timer info leaves
        // content null and is not inserted.
        if (dm.hasBody()) {
            content = dm.getBody();
        } else if (dm.getAttachmentsCount() > 0) {
            content = "";
        }
        messageRequest.setContent(content);
        ChannelKey channelKey = storageBean.getChannelData().findByRecipientKey(receiver.key());

        messageRequest.setTimestamp(timestamp);
        messageRequest.setExpiration(dm.getExpireTimer());
        
        // Runs before the insert, so the manager can relate the request to an earlier message with
        // the same sender and targetTimestamp. For non-edits that value is 0.
        waveManager.handleEditedMessage(targetTimestamp, sender.recipient().key(), messageRequest);
        
        if (channelKey != null) {
            if (content != null || infoMessage != null) {
                if (receiver != null) {
                    // The stored timer may be updated from the incoming timer and version. The
                    // request then uses the resulting stored value, not the raw value in the
                    // message.
                    receiver = handleExpireTimer(dm.getExpireTimer(), dm.getExpireTimerVersion(), receiver);
                    messageRequest.setExpiration(receiver.expireMessages());
                    if (self) {
                        // For our own messages, the expiry countdown starts at the sent timestamp.
                        messageRequest.setExpireTimestamp(timestamp);
                    }
                } else {
                    LOG.warning("RecipientRecord not found for Recipient " + receiver);
                }
                MessageDbRecord orig = null;
                
                if (dm.hasQuote()) {
                    
                    SignalServiceProtos.DataMessage.Quote quote = dm.getQuote();
                    
                    long ts = quote.getId();
                    ServiceId.Aci aci = new ServiceId.Aci(UUID.fromString(quote.getAuthorAci()));
                    UserRecord userRecord = waveManager.getUserService().getUserByServiceId(aci);
                    // The quoted author is resolved by ACI, and the quoted message is found by
                    // that author's recipient key and the quote id, which is its sent timestamp.
                    orig = storageBean.getMessageData().getByFromRecipientKeyAndDateSent(userRecord.recipient().key(), ts);
                    
                    // the quoted message may not be stored locally
                    if (orig != null) {
                        // The quoted message's key is placed first, ahead of its own ancestors, so
                        // the stored path runs from the nearest parent outward.
                        List<MessageKey> parents = buildParentPath(orig.key());
                        messageRequest.setParentPath(parents);
                    }
                }
                
                MessageKey messageKey = storageBean.getMessageData().insertMessage(messageRequest);
                if (hasPqRatchet) {
                    // Flag 1 on the message records that the session had a PQ ratchet when the
                    // message arrived.
                    storageBean.getMessageData().updateFlag(messageKey, 1, true);
                }
                LOG.info("Inserted message with key " + messageKey);
                if (self) {
                    // Our own messages are marked SENT. The channel's read marker moves up to this
                    // timestamp, but never back, so the message does not count as unread.
                    storageBean.getMessageData().updateReceiptStatus(messageKey, ReceiptType.SENT, timestamp);
                    ChannelRecord channelRecord = storageBean.getChannelData().findByKey(channelKey);
                    if (timestamp > channelRecord.lastRead()) {
                        storageBean.getChannelData().updateLastRead(channelKey, timestamp);
                    }
                }
                waveManager.checkUnreadMessagesForChannel(channelKey);
                if (dm.hasQuote()) {
                    
                    SignalServiceProtos.DataMessage.Quote quote = dm.getQuote();
                    
                    // The quote row is stored even when the quoted message is missing locally. In
                    // that case its quoted key is null, and processQuotes skips it.
                    QuoteRecord qr = new QuoteRecord(
                            new QuoteKey(),
                            messageKey,
                            orig == null ? null : orig.key(),
                                quote.getText(),
                            List.of(),
                            QuoteRecord.Type.NORMAL);
                                    
                    storageBean.getQuoteData().addQuote(qr);
                }
                
                for (AttachmentPointer ap : attachmentPointers) {
                    // Each attachment row is tied to the new message key, so the insert must come
                    // before this loop. If storing the file fails, it is logged and the row stays.
                    AttachmentKey aKey = storageBean.getAttachmentData().addAttachment(messageKey, ap.pointer().toAttachmentPointerBuilder().build(), ap.location());
                    AttachmentRecord aRecord = storageBean.getAttachmentData().findByKey(aKey);
                    try {
                        AttachmentUtil.storeAttachmentFromRecord(aRecord, waveManager);
                    } catch (IOException ex) {
                        LOG.log(Level.SEVERE, null, ex);
                    }
                }
                // The message is read back after quotes and attachments are stored, so the record
                // sent to the client includes them.
                MessageDbRecord dbRecord = storageBean.getMessageData().findByKey(messageKey);
                waveClient.gotMessageRecord(waveManager.getMessageRecordFromDb(dbRecord));
            }
            // Reactions, contacts and canvas data are handled whenever the channel exists, even
            // when no message row was inserted.
            if (dm.hasReaction()) {
                waveManager.processIncomingReaction(dm.getReaction(), sender.recipient().key(), dm.getTimestamp());
            }
            if (dm.getContactCount() > 0) {
                dm.getContactList().stream().forEach(contact -> {
                    signalBridge.processContactMessage(contact);
                });

            }
            
            if (dm.hasCanvasMessage()) {
                signalBridge.processCanvasMessage(receiver.key(), sender, dm);
            }
            
        } else {
            LOG.severe("Can't find a channelKey for this message! Not storing it.");
        }

        // Any message that carries a timer field triggers the message collector if one exists,
        // whether or not the timer changed.
        if (dm.hasExpireTimer() && waveManager.getMessageCollector() != null) {
            waveManager.getMessageCollector().trigger();
        }

        LOG.info("Message processed, now execute " + postActions.size() + " postActions");
        postActions.forEach(r -> r.run());
    }

    

    /**
     * Finds the channel of a message that the given user sent at the given timestamp, by returning
     * the stored message's receiver key. Returns null when no such message is stored.
     */
    private RecipientKey findChannelRecipientBySenderAndTimeStamp(UserRecord sender, long timestamp) {
        LOG.log(Level.INFO,"Find message for senderKey {0} and timestamp {1}", new Object[]{sender.key(), timestamp});
        MessageDbRecord message = storageBean.getMessageData().getByFromRecipientKeyAndDateSent(sender.recipient().key(), timestamp);
        if (message != null) {
            LOG.log(Level.INFO,"senderKey = {0}, timestamp = {1}", new Object[]{sender.key(), timestamp});
            return message.receiverKey();
        }
        LOG.log(Level.WARNING,"Could not find message with timestamp {0}, maybe too old?", new Object[]{timestamp});
        return null;
    }
    
    /**
     * Decides whether the incoming timer replaces the stored one, and returns the record to use
     * afterwards. It is reloaded when changed, so callers see the new expireMessages.
     */
    private RecipientRecord handleExpireTimer(int expireTimer, int expireTimerVersion, RecipientRecord recipientRecord) {
        int currentVersion = recipientRecord.expireTimerVersion();
        LOG.info("current = " + currentVersion);
        // Version 0 means the sender does not send versions. A differing timer is then applied,
        // and the stored version is left as it is.
        if (expireTimerVersion == 0) {
            if (expireTimer != recipientRecord.expireMessages()) {
                LOG.info("Need to change timer from " + recipientRecord.expireMessages() + " to " + expireTimer);
                storageBean.getRecipientData().setExpireMessages(recipientRecord.key(), expireTimer);
                recipientRecord = storageBean.getRecipientData().findByKey(recipientRecord.key());
            }
        } else if (expireTimerVersion >= currentVersion) {
            if (expireTimer != recipientRecord.expireMessages()) {
                LOG.info("Need to change timer from " + recipientRecord.expireMessages() + " to " + expireTimer);
                storageBean.getRecipientData().setExpireMessages(recipientRecord.key(), expireTimer);
                LOG.info("And need to update timerversion from " + currentVersion + " to " + expireTimerVersion);
                storageBean.getRecipientData().setExpireTimerVersion(recipientRecord.key(), expireTimerVersion);
                recipientRecord = storageBean.getRecipientData().findByKey(recipientRecord.key());
            }
        } else {
            LOG.info("other party has an out-of-date view for timer");
        }
        return recipientRecord;

    }

    /**
     * Applies an already decrypted change through GroupChangeUtil, then reads the group again by
     * its recipient key, so the client gets the updated row and not the record passed in.
     */
    public void processGroupChange(GroupRecord groupRecord, DecryptedGroupChange change, GroupChangeUtil gcu, UserRecord sender, RecipientRecord receiver, long timestamp, byte[] masterKeyBytes) throws IOException {
        gcu.process(change, sender, receiver, timestamp);
        if (waveClient != null) {
            waveClient.updateGroupRecord(storageBean.getGroupData().getGroupByRecipientKey(groupRecord.recipient().key()));
        }
    }

    /**
     * Returns a new mutable list with key first, followed by the stored parent path of that
     * message. Example: if message B has path [A], the result is [B, A]. If B has no path, the
     * result is [B]. The message for key must exist.
     */
    public List<MessageKey> buildParentPath(MessageKey key) {
        MessageDbRecord mdb = storageBean.getMessageData().findByKey(key);
        List<MessageKey> parentPath = mdb.parentPath();
        if (parentPath == null) {
            return new ArrayList<>(List.of(key));
        }
        
        List<MessageKey> answer = new ArrayList<>(parentPath);
        
        answer.add(0, key);
        return answer;
    }
    
    /**
     * Rebuilds parent paths for all stored quotes on a new background thread and returns at once.
     */
    public void processQuotes() {
        Runnable runnable = () -> {
            LOG.info("Start processing quotes");
            try {
                QuoteData quoteData = storageBean.getQuoteData();
                MessageData messageData = storageBean.getMessageData();
                // Pages through quotes 10 at a time. The offset advances by the number actually
                // returned, and the loop stops at the first empty chunk.
                int offset = 0;
                int max = 10;
                boolean moreQuotes = true;
                while (moreQuotes) {
                    List<QuoteRecord> quotes = quoteData.getChunk(offset, max);
                    int retrieved = quotes.size();
                    offset += retrieved;

                    LOG.info("Retrieved " + retrieved + " quotes, total = " + offset);
                    moreQuotes = retrieved > 0;

                    for (QuoteRecord quote : quotes) {
                        LOG.info("Got quote: " + quote);
                        // Quotes whose quoted message was never found locally have no path to
                        // build and are skipped.
                        if (quote.messageKey() == null || quote.quotedMessageKey() == null) {
                            continue;
                        }
                        MessageRecord messageRecord = waveManager.getMessageByKey(quote.messageKey());
                        MessageRecord quotedMessageRecord = waveManager.getMessageByKey(quote.quotedMessageKey());
                        // The quoting message's path is set to the quoted message's key followed
                        // by that message's currently stored path.
                        messageData.updateParentPath(messageRecord.key(), buildParentPath(quotedMessageRecord.key()));
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        };
        Thread quoteProcessor = new Thread(runnable);
        quoteProcessor.start();
    }
}
