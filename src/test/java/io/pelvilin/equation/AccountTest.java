/*
 * Registration and account-lifecycle tests take a peer's client through registering by number,
 * creating a primary account and restarting from the same data directory. Each test then checks
 * the result against the service's prekey counts, the bundles another peer can fetch and local
 * storage. Each test works in its own temporary directory. talk is the shared end-to-end check
 * that a restarted or re-registered account can still exchange messages both ways.
 */
package io.pelvilin.equation;

import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.net.NetworkAPI;
import io.pelvilin.equation.user.UserRecord;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.state.PreKeyBundle;

import static org.junit.jupiter.api.Assertions.*;

class AccountTest {

    /**
     * Shortcut to the peer's network API, used to query the service directly rather than local
     * state.
     */
    static NetworkAPI api(TestSupport.Peer p) {
        return p.eq.getSignalBridge().getNetworkAPI();
    }

    @Test
    void registerByNumberAfterWrongCode() throws Exception {
        String number = TestSupport.nextNumber();
        try (var other = TestSupport.register();
                var p = new TestSupport.Peer(Files.createTempDirectory("eq"), TestSupport.config(), number)) {
            p.eq.initialize();
            assertEquals(200, p.eq.registerAccount(number, null, "sms").getStatusCode());
            String code = TestSupport.service().lastCodeFor(number);
            // Sends a code that always differs from the real one: if the service issued "000000"
            // the test sends "111111", otherwise "000000".
            assertNotEquals(200, p.eq.confirmRegistrationCode(code.equals("000000") ? "111111" : "000000").getStatusCode());
            assertFalse(p.eq.isProvisioned());
            // Before a confirmed code the account has no working credentials, so even a prekey
            // count query is expected to throw.
            assertThrows(Exception.class, () -> api(p).getPreKeyCounts(ServiceId.Kind.ACI));
            assertEquals(200, p.eq.confirmRegistrationCode(code).getStatusCode());
            assertTrue(p.eq.isProvisioned());
            var aci = p.eq.getSqliteStorageBean().account().getAci();
            assertEquals(aci, p.eq.getAccount().getUser().aci());
            assertEquals(number, p.eq.getAccount().getUser().number());
            // Every ServiceId.Kind must have at least 10 EC and 10 Kyber prekeys on the service;
            // the kind name labels a failing assertion.
            for (ServiceId.Kind k : ServiceId.Kind.values()) {
                assertTrue(api(p).getPreKeyCounts(k).getEcCount() >= 10, k.name());
                assertTrue(api(p).getPreKeyCounts(k).getKyberCount() >= 10, k.name());
            }
            // The other peer fetches a bundle for p's ACI; the identity key must match and each
            // key id in it must exist in p's local store, tying the upload to that store.
            PreKeyBundle b = api(other).getPreKeyBundles(aci, 0).get(0);
            assertEquals(p.eq.getAciStore().getIdentityKeyPair().getPublicKey(), b.getIdentityKey());
            assertTrue(p.eq.getAciStore().containsSignedPreKey(b.getSignedPreKeyId()));
            assertTrue(p.eq.getAciStore().containsKyberPreKey(b.getKyberPreKeyId()));
            assertTrue(p.eq.getAciStore().containsPreKey(b.getPreKeyId()));
        }
    }

    @Test
    void createPrimaryAccount() throws Exception {
        try (var p = new TestSupport.Peer(Files.createTempDirectory("eq"), TestSupport.config(), "")) {
            p.eq.initialize();
            p.eq.createPrimaryAccount();
            assertTrue(p.eq.isProvisioned());
            // The generated service password is expected to be exactly 22 characters long.
            assertEquals(22, p.eq.getSqliteStorageBean().account().getServicePassword().length());
            assertEquals(p.eq.getSqliteStorageBean().account().getAci(), p.eq.getAccount().getUser().aci());
            assertTrue(api(p).getPreKeyCounts(ServiceId.Kind.ACI).getEcCount() > 0);
        }
    }

    @Test
    void restartKeepsAccountAndRefillsPreKeys() throws Exception {
        var a = TestSupport.register();
        var aci = a.eq.getAccount().getUser().aci();
        try (var b = TestSupport.register()) {
            // b keeps fetching a's bundles until a's EC count drops below 10, the level the
            // restart is then expected to restore.
            while (api(a).getPreKeyCounts(ServiceId.Kind.ACI).getEcCount() >= 10) {
                api(b).getPreKeyBundles(aci, 0);
            }
            // a must be closed before a new peer opens the same root directory and number.
            a.close();
            try (var again = new TestSupport.Peer(a.root, TestSupport.config(), a.number)) {
                assertTrue(again.eq.initialize());
                assertTrue(again.eq.isProvisioned());
                assertEquals(aci, again.eq.getAccount().getUser().aci());
                // The count is polled every 100 ms for up to 10 seconds, about 100 polls, before
                // the final assertion decides.
                long end = System.currentTimeMillis() + 10000;
                while (api(again).getPreKeyCounts(ServiceId.Kind.ACI).getEcCount() < 10 && System.currentTimeMillis() < end) {
                    TestSupport.sleep(100);
                }
                assertTrue(api(again).getPreKeyCounts(ServiceId.Kind.ACI).getEcCount() >= 10);
                again.eq.startListening();
                talk(again, b);
            }
        }
    }

    @Test
    void restartBetweenRegisterAndCode() throws Exception {
        String number = TestSupport.nextNumber();
        var root = Files.createTempDirectory("eq");
        // The first peer is closed right after requesting a code, leaving an unconfirmed
        // registration on disk.
        try (var p = new TestSupport.Peer(root, TestSupport.config(), number)) {
            p.eq.initialize();
            assertEquals(200, p.eq.registerAccount(number, null, "sms").getStatusCode());
        }
        try (var other = TestSupport.register(); var p = new TestSupport.Peer(root, TestSupport.config(), number)) {
            // the service doesn't know the account before the code is confirmed
            assertFalse(p.eq.initialize());
            assertFalse(p.eq.isProvisioned());
            // A new code is requested after the restart, and the code read next is the latest one
            // issued for the number.
            assertEquals(200, p.eq.registerAccount(number, null, "sms").getStatusCode());
            assertEquals(200, p.eq.confirmRegistrationCode(TestSupport.service().lastCodeFor(number)).getStatusCode());
            p.eq.startListening();
            talk(p, other);
            // After talking, p knows exactly two users: itself, flagged self, and the other peer.
            assertEquals(2, p.eq.getAllUsers().size());
            assertEquals(1, p.eq.getAllUsers().stream().filter(UserRecord::self).count());
        }
    }

    /** p says "hi" to other, which answers "back". */
    static void talk(TestSupport.Peer p, TestSupport.Peer other) throws Exception {
        p.eq.sendMessage(p.recipientOf(other), new Message("hi"));
        // The predicate matches on body text, so an earlier message record event with another body
        // does not satisfy it.
        other.await("gotMessageRecord", e -> "hi".equals(((MessageRecord) e.arg(0)).body()));
        other.eq.sendMessage(other.recipientOf(p), new Message("back"));
        p.await("gotMessageRecord", e -> "back".equals(((MessageRecord) e.arg(0)).body()));
    }
}
