/*
 * Draft contents; DraftData adds the channel key to make a DraftRecord.
 */
package io.pelvilin.clientdata.draft;

import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.MessageKey;
import java.util.List;

public record UpdateDraftRequest(String body, List<BodyRange> bodyRanges, MessageKey quotedMessageKey) {
}
