package io.pelvilin.clientdata.channel;

import io.pelvilin.clientdata.recipient.RecipientRecord;

/** A conversation; lastRead is the dateSent up to which the user has read it. */
public record ChannelRecord(ChannelKey key, RecipientRecord recipient, long lastRead, boolean pinned) {
}
