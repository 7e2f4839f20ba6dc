/*
 * Saved unsent text of a channel, with formatting ranges and an optional quoted message.
 */
package io.pelvilin.clientdata.draft;

import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.MessageKey;
import java.util.List;

public record DraftRecord(ChannelKey channelKey, String body, List<BodyRange> bodyRanges, MessageKey quotedMessageKey) {
}
