package io.pelvilin.equation.model;

import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;
import java.util.ArrayList;
import java.util.List;

/**
 * A mutable message being composed. Each chained setter returns this, so calls can be strung
 * together. Unset timestamps stay 0 and unset keys stay null.
 */
public class Message {
    private String content;
    /**
     * Never null: it starts empty, and bodyRanges() replaces null with a new empty list.
     */
    private List<BodyRange> bodyRanges = new ArrayList<>();
    private UserKey senderKey;
    private RecipientKey receiverKey;
    private long timestamp;
    private long origTimestamp;
    private MessageKey quotedMessageKey;
    private MessageKey threadRootKey;
    /**
     * Final and only added to through attachment(). getAttachment returns this list itself, so
     * changing that list changes the message.
     */
    private final List<Attachment> attachments = new ArrayList<>();

    public Message() {
    }

    public Message(String content) {
        this.content = content;
    }

    public Message content(String content) {
        this.content = content;
        return this;
    }

    public Message bodyRanges(List<BodyRange> bodyRanges) {
        // Copies the given list, so later changes to the caller's list do not reach the message.
        this.bodyRanges = bodyRanges == null ? new ArrayList<>() : new ArrayList<>(bodyRanges);
        return this;
    }

    public Message senderKey(UserKey senderKey) {
        this.senderKey = senderKey;
        return this;
    }

    public Message receiverKey(RecipientKey receiverKey) {
        this.receiverKey = receiverKey;
        return this;
    }

    public Message timestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public Message origTimestamp(long origTimestamp) {
        this.origTimestamp = origTimestamp;
        return this;
    }

    public Message quotedMessageKey(MessageKey quotedMessageKey) {
        this.quotedMessageKey = quotedMessageKey;
        return this;
    }

    public Message threadRootKey(MessageKey threadRootKey) {
        this.threadRootKey = threadRootKey;
        return this;
    }

    public Message attachment(Attachment attachment) {
        attachments.add(attachment);
        return this;
    }

    public String getContent() {
        return content;
    }

    public List<BodyRange> getBodyRanges() {
        // Returns the internal list, not a copy.
        return bodyRanges;
    }

    public UserKey getSenderKey() {
        return senderKey;
    }

    public RecipientKey getReceiverKey() {
        return receiverKey;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getOrigTimestamp() {
        return origTimestamp;
    }

    public MessageKey getQuotedMessageKey() {
        return quotedMessageKey;
    }

    public MessageKey getThreadRootKey() {
        return threadRootKey;
    }

    public List<Attachment> getAttachment() {
        return attachments;
    }
}
