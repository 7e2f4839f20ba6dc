/*
 * Carries one reaction event: the message, the author's recipient key, the emoji, whether it
 * removes the reaction, and its timestamp.
 */
package io.pelvilin.clientdata.reaction;

import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;

public record CreateReactionRequest(MessageKey messageKey, RecipientKey authorKey, String emoji, boolean remove,
        long timestamp) {
}
