package io.pelvilin.clientdata.reaction;

import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;

/** The reaction of one author (the author's contact recipient) to a message. */
public record ReactionDbRecord(ReactionKey key, MessageKey messageKey, RecipientKey authorKey, String emoji,
        long timestamp) {
}
