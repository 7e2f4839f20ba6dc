package io.pelvilin.equation.call;

import io.pelvilin.clientdata.call.CallDbRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.model.Call;

/**
 * An entry of the call log. peer is the other user's recipient, or the group's.
 */
public record CallRecord(long callId, RecipientKey peer, Call.Direction direction, boolean video, boolean group,
        Status status, long timestamp) {

    /** RINGING while the call is not over yet; ACCEPTED once it was connected; MISSED when it never was. */
    public enum Status { RINGING, ACCEPTED, MISSED }

    public static CallRecord fromDb(CallDbRecord db) {
        Status status;
        try {
            status = Status.valueOf(db.status());
        } catch (RuntimeException ex) {
            status = Status.MISSED;
        }
        return new CallRecord(db.callId(), db.conversationRecipient().key(),
                db.incoming() ? Call.Direction.INCOMING : Call.Direction.OUTGOING, db.video(),
                db.conversationRecipient().isGroup(), status, db.timestamp());
    }
}
