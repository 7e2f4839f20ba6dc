/*
 * Call tests run over two shared peers and follow calls through preparing, ringing, answering,
 * ignoring and hangup. They check call state, the info messages each side stores and the call log
 * records. An outgoing Call and its incoming Call share an id, which the helpers ringing and
 * record use to pair them. Group calls, stale offers, malformed opaque data and call-event sync
 * messages are fed in directly through the processing entry points rather than sent by a peer.
 */
package io.pelvilin.equation;

import com.google.protobuf.ByteString;
import io.pelvilin.clientdata.message.InfoMessage;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.call.CallRecord;
import io.pelvilin.equation.model.Call;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.user.UserRecord;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.storageservice.protos.groups.local.DecryptedGroup;
import org.signal.storageservice.protos.groups.local.DecryptedMember;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.whispersystems.signalservice.internal.SignalServiceProtos.*;

import static io.pelvilin.equation.model.Call.State.*;
import static org.junit.jupiter.api.Assertions.*;

class CallTest extends TestSupport.TwoPeers {

    /**
     * Recipient keys each peer uses for the other, set once in setUp before any test runs.
     */
    static RecipientKey toB, toA;

    @BeforeAll
    static void setUp() {
        toB = a.recipientOf(b);
        toA = b.recipientOf(a);
    }

    static Call ringing(TestSupport.Peer p, Call out) {
        // Finds the incoming side's call update by the outgoing call's id, since both sides use
        // the same id.
        return (Call) p.await("gotCallUpdate", e -> e.arg(0) instanceof Call c && c.getId() == out.getId()).arg(0);
    }

    static CallRecord record(TestSupport.Peer p, long id) {
        // Returns null when no call log record has the id, which the clearing checks rely on.
        return p.eq.getAllCalls().stream().filter(r -> r.callId() == id).findFirst().orElse(null);
    }

    static void info(TestSupport.Peer p, InfoMessage.Type type) {
        // Waits for a stored info message of the given type; ordinary messages have no info
        // message and are skipped by the null check.
        p.await("gotMessageRecord", e -> ((MessageRecord) e.arg(0)).infoMessage() != null
                && ((MessageRecord) e.arg(0)).infoMessage().type() == type);
    }

    static void waitFor(BooleanSupplier ok) {
        // Polls every 50 ms for up to 200 tries, about 10 seconds, then asserts once more so a
        // timeout fails the test.
        for (int i = 0; i < 200 && !ok.getAsBoolean(); i++) {
            TestSupport.sleep(50);
        }
        assertTrue(ok.getAsBoolean());
    }

    @Test
    void callAnsweredThenHungUp() {
        Call out = a.eq.prepareOutgoingCall(toB, false);
        // Preparing only builds the call; nothing reaches b until startOutgoingCall.
        assertEquals(PREPARING, out.getState());
        a.eq.startOutgoingCall();
        var ring = b.await("gotCallUpdate", e -> e.arg(0) instanceof Call c && c.getId() == out.getId());
        Call in = (Call) ring.arg(0);
        assertEquals(RINGING, in.getState());
        assertEquals(Call.Direction.INCOMING, in.getDirection());

        b.eq.acceptCall();
        // Accepting updates b's own Call object at once, without waiting for an event.
        assertEquals(CONNECTED, in.getState());
        a.await("gotCallUpdate", e -> e.arg(0) == out);
        assertEquals(CONNECTED, out.getState());
        // Requires a second update for the same incoming call, excluding the ringing event already
        // consumed.
        b.await("gotCallUpdate", e -> e != ring && e.arg(0) == in);
        // Both sides must have received ICE candidates from the other before hangup.
        waitFor(() -> out.getRemoteIceCandidates() > 0 && in.getRemoteIceCandidates() > 0);

        a.eq.enableVideoCall(true);
        assertTrue(out.isVideo());

        a.eq.hangupCall(out);
        assertEquals(ENDED, out.getState());
        // A null argument in gotCallUpdate marks the end of the call on b.
        b.await("gotCallUpdate", e -> e.arg(0) == null);
        assertEquals(ENDED, in.getState());
        info(a, InfoMessage.Type.INFO_CALL_OUTGOING);
        info(b, InfoMessage.Type.INFO_CALL_INCOMING);
        // The caller's log record must equal this one field by field, with a's key for b as the
        // peer and ACCEPTED status.
        assertEquals(new CallRecord(out.getId(), toB, Call.Direction.OUTGOING, false, false, CallRecord.Status.ACCEPTED,
                out.getTimestamp()), record(a, out.getId()));
        assertEquals(Call.Direction.INCOMING, record(b, out.getId()).direction());
        assertEquals(CallRecord.Status.ACCEPTED, record(b, out.getId()).status());
    }

    @Test
    void ignoredCallIsMissedOnBothSides() {
        Call out = a.eq.prepareOutgoingCall(toB, true);
        // Only one call can be prepared at a time; a second prepare throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> a.eq.prepareOutgoingCall(toB, true));
        a.eq.startOutgoingCall();
        Call in = ringing(b, out);
        assertTrue(in.isVideo());
        // Ignoring ends the call on a, and both sides log it as MISSED with a matching info
        // message.
        b.eq.ignoreCall();
        a.await("gotCallUpdate", e -> e.arg(0) == null);
        assertEquals(ENDED, out.getState());
        info(a, InfoMessage.Type.INFO_CALL_MISSED);
        info(b, InfoMessage.Type.INFO_CALL_MISSED);
        assertEquals(CallRecord.Status.MISSED, record(a, out.getId()).status());
        assertEquals(CallRecord.Status.MISSED, record(b, out.getId()).status());
    }

    @Test
    void groupCallRingsTheMembers() throws Exception {
        // Both peers store the same group under the same 32-byte master key, with both ACIs as
        // members, so each can look it up by those bytes.
        byte[] master = new byte[32];
        master[0] = 7;
        var group = DecryptedGroup.newBuilder().setTitle("g");
        for (TestSupport.Peer p : List.of(a, b)) {
            group.addMembers(DecryptedMember.newBuilder().setAciBytes(ByteString.copyFrom(p.eq.getAccount().getUser().aci().toServiceIdBinary())));
        }
        var ga = a.eq.getSqliteStorageBean().getGroupData();
        var gb = b.eq.getSqliteStorageBean().getGroupData();
        ga.updateWithAvatar(new GroupMasterKey(master), group.build(), null);
        gb.updateWithAvatar(new GroupMasterKey(master), group.build(), null);

        Call out = a.eq.prepareOutgoingGroupCall(ga.getGroupByMasterKeyBytes(master).get().recipient().key(), false);
        a.eq.startOutgoingGroupCall();
        Call in = ringing(b, out);
        assertTrue(in.isGroup());
        // On b the call's peer is b's own recipient key for the group, not a's.
        assertEquals(gb.getGroupByMasterKeyBytes(master).get().recipient().key(), in.getPeer());
        a.eq.hangupCall(null);
        b.eq.hangupCall(in);
        // b never accepted, so its record for the group call is MISSED.
        assertEquals(CallRecord.Status.MISSED, record(b, out.getId()).status());

        // the group path itself carries a ring, and a short opaque message from a peer is ignored
        var groupA = ga.getGroupByMasterKeyBytes(master).get();
        byte[] gid = groupA.getGroupIdentifier().serialize();
        a.eq.getSignalBridge().sendGroupCallMessage(groupA, CallMessage.newBuilder().setOpaque(CallMessage.Opaque
                .newBuilder().setData(ByteString.copyFrom(ByteBuffer.allocate(9 + gid.length).put((byte) 1).putLong(99).put(gid).array()))).build());
        b.eq.hangupCall((Call) b.await("gotCallUpdate", e -> e.arg(0) instanceof Call c && c.getId() == 99).arg(0));
        // A one-byte opaque message from a peer is dropped without an exception.
        assertDoesNotThrow(() -> b.eq.getWaveCallManager().receivedOpaqueMessage(a.eq.getAccount().getUser().aci(), 1, new byte[] {2}));
    }

    @Test
    void staleOfferIsStoredButDoesNotRing() {
        var offer = Content.newBuilder().setCallMessage(CallMessage.newBuilder()
                .setOffer(CallMessage.Offer.newBuilder().setId(4242).setOpaque(ByteString.copyFrom(new byte[8])))).build();
        // The offer is stamped two minutes (120000 ms) in the past; it is logged as MISSED and no
        // Call update with id 4242 is emitted.
        b.eq.processCallMessage(offer, b.eq.getUserService().getUserByRecipientKey(toA), 1, System.currentTimeMillis() - 120000);
        assertEquals(CallRecord.Status.MISSED, record(b, 4242).status());
        assertTrue(b.events.stream().noneMatch(e -> e.arg(0) instanceof Call c && c.getId() == 4242));
    }

    @Test
    void syncMessagesUpdateTheCallLog() throws Exception {
        var self = a.eq.getAccount().getUser();
        // b's ACI is the conversation id, so the synced records resolve to a's recipient key for
        // b.
        ByteString conv = ByteString.copyFrom(b.eq.getAccount().getUser().aci().toServiceIdBinary());
        var event = SyncMessage.CallEvent.newBuilder().setConversationId(conv).setId(777).setTimestamp(1000)
                .setType(SyncMessage.CallEvent.Type.VIDEO_CALL).setDirection(SyncMessage.CallEvent.Direction.INCOMING)
                .setEvent(SyncMessage.CallEvent.Event.ACCEPTED);
        sync(self, SyncMessage.newBuilder().setCallEvent(event));
        // A VIDEO_CALL event yields a video record carrying the event's id 777 and timestamp 1000.
        assertEquals(new CallRecord(777, toB, Call.Direction.INCOMING, true, false, CallRecord.Status.ACCEPTED, 1000), record(a, 777));
        // Reusing id 777 with NOT_ACCEPTED changes that same record to MISSED.
        sync(self, SyncMessage.newBuilder().setCallEvent(event.setEvent(SyncMessage.CallEvent.Event.NOT_ACCEPTED)));
        assertEquals(CallRecord.Status.MISSED, record(a, 777).status());

        sync(self, SyncMessage.newBuilder().setCallLinkUpdate(SyncMessage.CallLinkUpdate.newBuilder()
                .setRootKey(ByteString.copyFrom(new byte[]{0, 0, 0, 0, 0, 0, 0, 9, 1, 2, 3, 4, 5, 6, 7, 8}))));
        // The call link update yields a LINK record, which the test expects under id 9.
        assertEquals(CallRecord.Status.LINK, record(a, 9).status());

        long now = System.currentTimeMillis();
        sync(self, SyncMessage.newBuilder().setCallLogEvent(SyncMessage.CallLogEvent.newBuilder()
                .setType(SyncMessage.CallLogEvent.Type.CLEAR_IN_CONVERSATION).setConversationId(conv).setTimestamp(now)));
        // Clearing one conversation removes 777 but keeps the link record; the full CLEAR at the
        // same timestamp removes that too.
        assertNull(record(a, 777));
        assertNotNull(record(a, 9));
        sync(self, SyncMessage.newBuilder().setCallLogEvent(SyncMessage.CallLogEvent.newBuilder()
                .setType(SyncMessage.CallLogEvent.Type.CLEAR).setTimestamp(now)));
        assertNull(record(a, 9));
    }

    void sync(UserRecord self, SyncMessage.Builder message) throws Exception {
        // Delivers the sync message as coming from a's own account, with an empty envelope.
        a.eq.processSyncMessage(Envelope.getDefaultInstance(), message.build(), self, self.recipient());
    }
}
