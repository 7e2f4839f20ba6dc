package io.pelvilin.equation.model;

import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;

/**
 * One emoji reaction by a recipient on a message, with its timestamp.
 */
public record ReactionRecord(MessageKey messageKey, RecipientKey authorRecipientKey, String emoji, long timestamp) {
}
