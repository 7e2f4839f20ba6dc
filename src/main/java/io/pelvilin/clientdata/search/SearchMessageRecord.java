package io.pelvilin.clientdata.search;

import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;

/**
 * A message search hit (message search is not supported yet by Equation).
 */
public record SearchMessageRecord(MessageKey messageKey, RecipientKey receiverKey, String body, long dateSent) {
}
