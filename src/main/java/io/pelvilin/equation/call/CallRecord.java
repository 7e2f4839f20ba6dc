package io.pelvilin.equation.call;

import io.pelvilin.clientdata.call.CallDbRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.model.Call;

// An entry of the call log; peer is the other user's recipient, or the group's (own recipient for a call link).
public record CallRecord(long callId, RecipientKey peer, Call.Direction direction, boolean video, boolean group,
        Status status, long timestamp) {

    public enum Status { RINGING, ACCEPTED, MISSED, LINK }

    public static CallRecord fromDb(CallDbRecord db) {
        return new CallRecord(db.callId(), db.conversationRecipient().key(),
                db.incoming() ? Call.Direction.INCOMING : Call.Direction.OUTGOING, db.video(),
                db.conversationRecipient().isGroup(), Status.valueOf(db.status()), db.timestamp());
    }
}
