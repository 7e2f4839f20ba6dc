/*
 * Checks three configuration switches of EquationManager: testMode, fakeNetworkApi, and
 * senderTestMode combined with useAW. The first two use an account created locally, pointed at an
 * unreachable server address and reopened as after a restart. fakeNetworkApi is fed envelopes that
 * the test encrypts itself. senderTestMode runs against an account registered on the service, with
 * a second, normal account exchanging messages with it.
 */
package io.pelvilin.equation;

import com.google.protobuf.ByteString;
import io.pelvilin.equation.TestSupport.Peer;
import io.pelvilin.equation.internal.KeyUtil;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.net.FakeNetworkAPI;
import io.pelvilin.equation.signal.MySignalCipher;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.SessionBuilder;
import org.signal.libsignal.protocol.SessionCipher;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.state.PreKeyBundle;
import org.signal.libsignal.protocol.state.impl.InMemorySignalProtocolStore;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Content;
import org.whispersystems.signalservice.internal.SignalServiceProtos.DataMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Envelope;

import static org.junit.jupiter.api.Assertions.*;

class TestModesTest {

    /** An account made by internalCreateAccount, reopened by a new EquationManager as an app restart would. */
    static Peer offline(String mode) throws Exception {
        // Port 1 on localhost as server address, so no real network call can succeed; mode is the
        // one flag under test.
        Map<String, Object> config = Map.of("serverUrl", "http://127.0.0.1:1", mode, true);
        Peer p = new Peer(Files.createTempDirectory("eq"), config, "+15550000000");
        // Creates the account without the service; the next lines mark the number verified and the
        // account registered, so the reopened manager counts it as provisioned.
        p.eq.internalCreateAccount();
        var acc = p.eq.getSqliteStorageBean().account();
        p.eq.getUserService().storePniVerified(acc.getAci(), acc.getPni(), p.number, new byte[32]);
        acc.putBoolean(WaveStore.REGISTERED, true);
        // Shuts down and reopens on the same root so the test sees the state a restart would see;
        // initialize must return true.
        p.eq.shutdown();
        Peer again = new Peer(p.root, config, p.number);
        assertTrue(again.eq.initialize());
        return again;
    }

    /**
     * Waits for the message record with this body and returns it.
     */
    static MessageRecord got(Peer p, String body) {
        return (MessageRecord) p.await("gotMessageRecord", e -> body.equals(((MessageRecord) e.arg(0)).body())).arg(0);
    }

    @Test
    void testModeSendsOffline() throws Exception {
        try (Peer p = offline("testMode")) {
            assertTrue(p.eq.isProvisioned());
            var other = p.eq.getUserService().getUserByServiceId(new ServiceId.Aci(UUID.randomUUID()));
            p.eq.sendMessage(other.recipient().key(), new Message("offline"));
            // Even with no reachable server, the message is recorded with the other account as
            // receiver.
            assertEquals(other.recipient().key(), got(p, "offline").receiverKey());
            // A receipt callback whose third argument is 0 must follow the offline send.
            p.await("gotReceiptMessage", e -> (int) e.arg(2) == 0);
        }
    }

    @Test
    void fakeNetworkApiReceivesHandedEnvelope() throws Exception {
        try (Peer p = offline("fakeNetworkApi")) {
            // Listening must be started for the delivered envelope to be read.
            p.eq.startListening();
            WaveStore store = p.eq.getAciStore();
            IdentityKeyPair id = store.getIdentityKeyPair();
            KeyUtil keys = new KeyUtil(store);
            // One pre-key, a signed pre-key and a Kyber pre-key are made in p's own store, so p
            // can decrypt the session the peer builds from them.
            var pre = keys.generatePreKeys(1).get(0);
            var signed = keys.generateSignedPreKey(id, true);
            var kyber = keys.generateAndStoreKyberPreKey(id.getPrivateKey());
            ServiceId.Aci me = p.eq.getAccount().getUser().aci(), peer = new ServiceId.Aci(UUID.randomUUID());
            // The remote sender gets its own in-memory store with a fresh identity and
            // registration id 7.
            var peerStore = new InMemorySignalProtocolStore(IdentityKeyPair.generate(), 7);
            SignalProtocolAddress spa = new SignalProtocolAddress(me, 1);
            // Builds the sender's session to p's device 1 from a bundle of p's keys, as a remote
            // sender would after fetching them.
            new SessionBuilder(peerStore, spa).process(new PreKeyBundle(store.getLocalRegistrationId(), 1, pre.getId(),
                    pre.getKeyPair().getPublicKey(), signed.getId(), signed.getKeyPair().getPublicKey(), signed.getSignature(),
                    id.getPublicKey(), kyber.getId(), kyber.getKeyPair().getPublicKey(), kyber.getSignature()));
            Content c = Content.newBuilder().setDataMessage(DataMessage.newBuilder().setBody("handed").setTimestamp(5)).build();
            // The content is padded with MySignalCipher.pad before encryption, matching what p's
            // decryption expects.
            var m = new SessionCipher(peerStore, spa).encrypt(MySignalCipher.pad(c.toByteArray()));
            ((FakeNetworkAPI) p.eq.getSignalBridge().getNetworkAPI()).deliver(Envelope.newBuilder()
                    .setType(Envelope.Type.PREKEY_BUNDLE).setSourceServiceId(peer.toServiceIdString()).setSourceDevice(1)
                    .setDestinationServiceId(me.toServiceIdString()).setTimestamp(5).setServerTimestamp(6)
                    .setContent(ByteString.copyFrom(m.serialize())).build());
            // The decrypted message must be credited to the random sender ACI.
            assertEquals(peer, got(p, "handed").sender().aci());
        }
    }

    @Test
    void senderTestModeAndAW() throws Exception {
        String number = TestSupport.nextNumber();
        Map<String, Object> config = TestSupport.config();
        // Only s gets senderTestMode and useAW; b is an ordinary registered account.
        config.put("senderTestMode", true);
        config.put("useAW", true);
        try (Peer b = TestSupport.register(); Peer s = new Peer(Files.createTempDirectory("eq"), config, number)) {
            s.eq.initialize();
            s.eq.registerAccount(number, null, "sms");
            assertEquals(200, s.eq.confirmRegistrationCode(TestSupport.service().lastCodeFor(number)).getStatusCode());
            s.eq.startListening();
            assertTrue(s.eq.isUseAW());
            ServiceId.Aci bAci = b.eq.getAccount().getUser().aci(), sAci = s.eq.getAccount().getUser().aci();
            // The receipt with status 0 and a session for b's device 1 must appear on s, yet b
            // must never get this message, as the last assertion checks.
            s.eq.sendMessage(s.eq.getUserService().getUserByServiceId(bAci).recipient().key(), new Message("not posted"));
            s.await("gotReceiptMessage", e -> (int) e.arg(2) == 0);
            assertTrue(s.eq.getAciStore().containsSession(new SignalProtocolAddress(bAci, 1)));

            var toS = b.eq.getUserService().getUserByServiceId(sAci).recipient().key();
            b.eq.sendMessage(toS, new Message("plain"));
            got(s, "plain");
            // After a plain message, s marks b as not supporting AW; once b turns useAW on, its
            // next message flips that.
            assertFalse(s.eq.getAciStore().isAWSupported(bAci.toServiceIdString()));
            b.eq.setUseAW(true);
            b.eq.sendMessage(toS, new Message("aw"));
            got(s, "aw");
            assertTrue(s.eq.getAciStore().isAWSupported(bAci.toServiceIdString()));
            // b never produced a message record for "not posted".
            assertTrue(b.events.stream().noneMatch(e -> e.name().equals("gotMessageRecord")
                    && "not posted".equals(((MessageRecord) e.arg(0)).body())));
        }
    }
}
