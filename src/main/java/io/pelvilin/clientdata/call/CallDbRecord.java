package io.pelvilin.clientdata.call;

import io.pelvilin.clientdata.recipient.RecipientRecord;

/** A call in the call log; status is the call manager's state name. */
public record CallDbRecord(CallKey key, long callId, RecipientRecord conversationRecipient, boolean incoming,
        boolean video, String status, long timestamp) {
}
