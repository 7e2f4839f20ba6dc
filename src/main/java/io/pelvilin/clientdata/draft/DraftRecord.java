package io.pelvilin.clientdata.draft;

import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.MessageKey;
import java.util.List;

/**
 * The unsent text of a channel; quotedMessageKey is the message the draft replies to, or null.
 */
public record DraftRecord(ChannelKey channelKey, String body, List<BodyRange> bodyRanges, MessageKey quotedMessageKey,
        long updated) {
}
