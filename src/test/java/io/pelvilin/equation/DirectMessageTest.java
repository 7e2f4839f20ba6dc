/*
 * One-to-one messaging tests between two shared peers cover first contact from an unknown sender,
 * formatting ranges, delivery and read receipts, quotes, edits and reactions. They also cover
 * remote delete, typing and error messages, session reset, sealed sender and blocking. Most checks
 * use the public send path. raw encrypts and posts content with the sender's own session for
 * message kinds the client does not send itself. The helpers match received records by body text,
 * so each test uses distinct bodies.
 */
package io.pelvilin.equation;

import com.google.protobuf.ByteString;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.TestSupport.Peer;
import io.pelvilin.equation.internal.LockImpl;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.model.ReactionRecord;
import io.pelvilin.equation.net.NetworkAPI;
import io.pelvilin.equation.signal.MessageAnalysisEntry;
import io.pelvilin.equation.signal.MySignalCipher;
import io.pelvilin.equation.signal.SignalBridge;
import java.util.List;
import java.util.Optional;
import org.junit.jupiter.api.Test;
import org.signal.libsignal.metadata.SealedSessionCipher;
import org.signal.libsignal.metadata.certificate.CertificateValidator;
import org.signal.libsignal.metadata.certificate.ServerCertificate;
import org.signal.libsignal.metadata.protocol.UnidentifiedSenderMessageContent;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.SessionCipher;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.ecc.ECKeyPair;
import org.signal.libsignal.protocol.message.CiphertextMessage;
import org.signal.libsignal.protocol.message.DecryptionErrorMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Content;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Envelope;
import org.whispersystems.signalservice.internal.SignalServiceProtos.NullMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.TypingMessage;

import static org.junit.jupiter.api.Assertions.*;

class DirectMessageTest extends TestSupport.TwoPeers {

    static ServiceId.Aci aci(Peer p) {
        return p.eq.getAccount().getUser().aci();
    }

    static MessageRecord got(Peer p, String body) {
        // Returns the record of the first gotMessageRecord event on p whose body matches.
        return (MessageRecord) p.await("gotMessageRecord", e -> body.equals(((MessageRecord) e.arg(0)).body())).arg(0);
    }

    static MessageRecord send(Peer from, Peer dest, Message m) throws Exception {
        from.eq.sendMessage(from.recipientOf(dest), m);
        // Waits on the sender's side, so the returned record is the sender's copy with its own key
        // and sent timestamp.
        return got(from, m.getContent());
    }

    /** Encrypts content with the sender's own session, as a client without these helpers would, and posts it. */
    static void raw(Peer from, Peer dest, Content c) throws Exception {
        // Device id 1 is the only device addressed here, both for the cipher and for the outgoing
        // message.
        SignalProtocolAddress spa = new SignalProtocolAddress(aci(dest), 1);
        SessionCipher cipher = new SessionCipher(from.eq.getAciStore(), spa);
        // Content is padded before encryption, as the receiving cipher expects.
        CiphertextMessage m = cipher.encrypt(MySignalCipher.pad(c.toByteArray()));
        // A prekey message is posted as a PREKEY_BUNDLE envelope and anything else as CIPHERTEXT,
        // so the envelope type matches the ciphertext.
        int type = m.getType() == CiphertextMessage.PREKEY_TYPE ? Envelope.Type.PREKEY_BUNDLE_VALUE : Envelope.Type.CIPHERTEXT_VALUE;
        from.eq.getSignalBridge().getNetworkAPI().sendMessages(aci(dest),
                List.of(new NetworkAPI.OutgoingMessage(type, 1, cipher.getRemoteRegistrationId(), m.serialize())),
                System.currentTimeMillis(), false, true, null);
    }

    @Test
    void strangerSendReplyEditRead() throws Exception {
        try (Peer c = TestSupport.register()) {
            // b has no user for c before c writes; the user and its channel exist only once the
            // message arrives.
            assertTrue(b.eq.getUserService().getOptionalUserByServiceId(aci(c)).isEmpty());
            send(c, b, new Message("stranger"));
            var stranger = b.eq.getUserService().getUserByServiceId(aci(c));
            assertEquals(b.eq.getSqliteStorageBean().getChannelData().findByRecipientKey(stranger.recipient().key()),
                    got(b, "stranger").channelKey());
        }
        // In "hello @b" the bold range covers offset 0, length 5, "hello", and the mention covers
        // offset 6, length 2, "@b", tagged with b's ACI.
        List<BodyRange> ranges = List.of(new BodyRange(0, 5, BodyRange.Style.BOLD, null),
                new BodyRange(6, 2, BodyRange.Style.NONE, aci(b).toServiceIdString()));
        MessageRecord sent = send(a, b, new Message("hello @b").bodyRanges(ranges));
        // A receipt of type 0 listing the sent timestamp must reach a before reading starts.
        a.await("gotReceiptMessage", e -> (int) e.arg(2) == 0 && ((List<?>) e.arg(3)).contains(sent.dateSent()));
        MessageRecord in = got(b, "hello @b");
        assertEquals(ranges.get(0), in.bodyRanges().get(0));
        assertEquals(aci(b).toServiceIdString(), in.bodyRanges().get(1).mentionAci());

        // Marking the channel read on b sends a type 2 receipt that a stores with the message, and
        // raises a read update on b keyed by the sender.
        b.eq.clientRead(in.channelKey(), System.currentTimeMillis());
        a.await("gotReceiptMessage", e -> (int) e.arg(2) == 2 && ((List<?>) e.arg(3)).contains(sent.dateSent()));
        assertTrue(a.eq.getReceiptsByMessageKey(sent.key()).stream().anyMatch(r -> r.type().getV() == 2));
        b.await("gotReadUpdate", e -> e.arg(0).equals(in.sender().recipient().key()) && (int) e.arg(2) == 0);

        // The quote is resolved by message key on both sides, so each stores the quoted body.
        MessageRecord reply = send(b, a, new Message("reply").quotedMessageKey(in.key()));
        assertEquals("hello @b", b.eq.getQuoteByMessageKey(reply.key()).body());
        assertEquals("hello @b", a.eq.getQuoteByMessageKey(got(a, "reply").key()).body());

        // origTimestamp set to the first message's sent time makes b link the new message to its
        // stored original.
        send(a, b, new Message("hello again").origTimestamp(sent.dateSent()));
        assertEquals(in.key(), got(b, "hello again").originalMessageKey());

    }

    @Test
    void reactThenRemoteDelete() throws Exception {
        MessageRecord sent = send(a, b, new Message("react to me"));
        MessageKey key = got(b, "react to me").key();
        b.eq.sendReaction("\uD83D\uDC4D", key, false);
        // The third event argument is false for an added reaction and true for a removed one.
        a.await("gotReaction", e -> !(boolean) e.arg(2));
        assertEquals(List.of("\uD83D\uDC4D"), a.eq.getReactionsByMessageKey(sent.key()).stream().map(ReactionRecord::emoji).toList());
        assertEquals(1, b.eq.getReactionsByMessageKey(key).size());
        b.eq.sendReaction("\uD83D\uDC4D", key, true);
        a.await("gotReaction", e -> (boolean) e.arg(2));
        assertTrue(a.eq.getReactionsByMessageKey(sent.key()).isEmpty());

        // Deleting for everyone makes b remove its copy, identified by b's own key.
        a.eq.deleteMessage(sent.key(), true);
        b.await("gotMessageRemoved", e -> e.arg(1).equals(key));
    }

    @Test
    void typingNullMessageErrorsAndNewSession() throws Exception {
        // This send leaves a with a session to b, which raw then encrypts with.
        send(a, b, new Message("first"));
        MessageRecord first = got(b, "first");
        raw(a, b, Content.newBuilder().setTypingMessage(TypingMessage.newBuilder().setTimestamp(1)
                .setAction(TypingMessage.Action.STARTED)).build());
        b.await("gotTypingAction", e -> (boolean) e.arg(2));

        raw(a, b, Content.newBuilder().setNullMessage(NullMessage.newBuilder().setPadding(ByteString.copyFrom(new byte[8]))).build());
        // Encrypted by b toward a but never sent; its serialized form only feeds the decryption
        // error naming timestamp 5 and device 1.
        CiphertextMessage lost = new SessionCipher(b.eq.getAciStore(), new SignalProtocolAddress(aci(a), 1)).encrypt(new byte[9]);
        raw(a, b, Content.newBuilder().setDecryptionErrorMessage(ByteString.copyFrom(DecryptionErrorMessage
                .forOriginalMessage(lost.serialize(), lost.getType(), 5, 1).serialize())).build());
        // Forty zero bytes posted as ciphertext with timestamp 7 cannot decrypt; the steps after
        // it show b still handles later traffic.
        a.eq.getSignalBridge().getNetworkAPI().sendMessages(aci(b), List.of(new NetworkAPI.OutgoingMessage(
                Envelope.Type.CIPHERTEXT_VALUE, 1, b.eq.getAciStore().getLocalRegistrationId(), new byte[40])), 7, false, true, null);
        // Deleting returns true and removes the session for b's device 1, so the next send has to
        // start a new one.
        assertTrue(a.eq.deleteSessionsForRecipient(a.recipientOf(b)));
        assertFalse(a.eq.getAciStore().containsSession(new SignalProtocolAddress(aci(b), 1)));
        long ts = send(a, b, new Message("after reset")).dateSent();
        got(b, "after reset");
        // Exactly one received envelope carries the new message's timestamp, and it is
        // PREKEY_BUNDLE, showing the new session.
        assertEquals(List.of(Envelope.Type.PREKEY_BUNDLE_VALUE), b.eq.getMessageAnalysisEntries().stream()
                .filter(e -> e.timestamp() == ts).map(MessageAnalysisEntry::type).toList());

        // The first call on a key reports false and repeating it reports true.
        assertFalse(b.eq.setThreadRoot(first.key()).get());
        assertTrue(b.eq.setThreadRoot(first.key()).get());
    }

    @Test
    void sealedSenderNeedsTrustedRoot() throws Exception {
        // Gives a a session with b before the hand-built sealed message is encrypted.
        send(a, b, new Message("prepare"));
        got(b, "prepare");
        ECKeyPair root = ECKeyPair.generate(), server = ECKeyPair.generate();
        // A server certificate signed by a freshly generated root key issues a sender certificate
        // for a's ACI, device 1, with expiry Long.MAX_VALUE.
        var cert = new ServerCertificate(root.getPrivateKey(), 1, server.getPublicKey()).issue(server.getPrivateKey(),
                aci(a).toServiceIdString(), Optional.empty(), 1, a.eq.getAciStore().getIdentityKeyPair().getPublicKey().getPublicKey(), Long.MAX_VALUE);
        SignalProtocolAddress spa = new SignalProtocolAddress(aci(b), 1);
        Content content = Content.newBuilder().setNullMessage(NullMessage.getDefaultInstance()).build();
        var usmc = new UnidentifiedSenderMessageContent(new SessionCipher(a.eq.getAciStore(), spa)
                .encrypt(MySignalCipher.pad(content.toByteArray())), cert, 0, Optional.empty());
        // The padded content, encrypted in a's session, is wrapped with that certificate and
        // sealed to b's address.
        byte[] sealed = new SealedSessionCipher(a.eq.getAciStore(), aci(a).getRawUUID(), null, 1).encrypt(spa, usmc);
        Envelope env = Envelope.newBuilder().setType(Envelope.Type.UNIDENTIFIED_SENDER).setContent(ByteString.copyFrom(sealed))
                .setTimestamp(9).setServerTimestamp(System.currentTimeMillis()).build();
        // The validator from SignalBridge does not accept the generated root, so decryption
        // throws.
        assertThrows(Exception.class, () -> new MySignalCipher(b.eq.getLocalAddress(), 1, b.eq.getAciStore(), new LockImpl(),
                SignalBridge.getCertificateValidator(), null).decrypt(env, 0));
        // A validator built on the generated root accepts it and recovers the original content
        // with a as source.
        var result = new MySignalCipher(b.eq.getLocalAddress(), 1, b.eq.getAciStore(), new LockImpl(),
                new CertificateValidator(root.getPublicKey()), null).decrypt(env, 0);
        assertEquals(content, result.getContent());
        assertEquals(aci(a), result.getMetadata().getSourceServiceId());
    }

    @Test
    void blockedSenderIsIgnored() throws Exception {
        send(a, b, new Message("before block"));
        RecipientKey ak = got(b, "before block").sender().recipient().key();
        // Blocking is set in b's storage directly, with no network call.
        b.eq.getSqliteStorageBean().getRecipientData().setBlocked(ak, true);
        send(a, b, new Message("while blocked"));
        // Gives "while blocked" time to arrive, so it would be recorded before unblocking if it
        // were accepted.
        TestSupport.sleep(1500);
        b.eq.getSqliteStorageBean().getRecipientData().setBlocked(ak, false);
        send(a, b, new Message("unblocked"));
        got(b, "unblocked");
        // The later message shows delivery works again, while no recorded event holds the blocked
        // one.
        assertTrue(b.events.stream().noneMatch(e -> e.name().equals("gotMessageRecord")
                && "while blocked".equals(((MessageRecord) e.arg(0)).body())));
    }
}
