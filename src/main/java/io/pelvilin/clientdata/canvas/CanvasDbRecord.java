package io.pelvilin.clientdata.canvas;

import io.pelvilin.clientdata.channel.ChannelKey;

/** A shared canvas of a conversation; latestEntry is its newest version, or null. */
public record CanvasDbRecord(CanvasKey key, ChannelKey channelKey, String identifier, CanvasEntryDbRecord latestEntry) {
}
