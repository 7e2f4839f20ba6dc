/*
 * Exercises storage-service sync and sync messages for one account, with three registered peers:
 * alice, alice2 (a second linked device of alice) and bob. The tests seed remote storage
 * themselves by encrypting records under a chosen key. They trigger alice's processing by sending
 * sync messages from alice2, then wait for alice's recorded callbacks and check her local
 * database. The peers and the remote storage are shared by all tests, and each write replaces
 * whatever an earlier test stored.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.keyvalue.UsernameLink;
import io.pelvilin.equation.TestSupport.Peer;
import io.pelvilin.equation.incoming.SyncMessageProcessor;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.user.*;
import java.io.ByteArrayOutputStream;
import java.nio.file.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.logging.*;
import org.junit.jupiter.api.*;
import org.signal.libsignal.protocol.ServiceId.Aci;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;
import org.whispersystems.signalservice.api.kbs.MasterKey;
import org.whispersystems.signalservice.api.storage.StorageKey;
import org.whispersystems.signalservice.internal.SignalServiceProtos.*;
import org.whispersystems.signalservice.internal.storage.*;

import static io.pelvilin.equation.GroupTest.*;
import static io.pelvilin.equation.net.ProfileCipherInputStream.aesGcm;
import static org.junit.jupiter.api.Assertions.*;

class StorageSyncTest {

    /**
     * Collects SyncMessageProcessor's log output so syncMessagesFromOtherDevice can look for the
     * "KEYS" text. StreamHandler buffers, so readers must flush HANDLER before checking LOGS.
     */
    static final ByteArrayOutputStream LOGS = new ByteArrayOutputStream();
    static final StreamHandler HANDLER = new StreamHandler(LOGS, new SimpleFormatter());
    static Peer alice, alice2, bob;

    @BeforeAll
    static void setUp() throws Exception {
        alice = TestSupport.register();
        // Attached before alice2 is linked, so the Keys request alice2 later sends is logged by
        // alice's processor and captured.
        Logger.getLogger(SyncMessageProcessor.class.getName()).addHandler(HANDLER);
        bob = TestSupport.register();
        // alice2 starts from a copy of alice's store with the storage key cleared (see
        // secondDevice).
        alice2 = TestSupport.secondDevice(alice);
    }

    @AfterAll
    static void tearDown() {
        // Shuts down the linked device first, then its primary, then bob.
        List.of(alice2, alice, bob).forEach(Peer::close);
    }

    static SqliteStorageBean db() {
        return alice.eq.getSqliteStorageBean();
    }

    /**
     * The storage key in alice's local store; it changes when a Keys sync message brings a new
     * master key.
     */
    static StorageKey key() {
        return db().storage().getStorageKey();
    }

    /**
     * Asks the server for the current manifest through alice's network API; callers treat null as
     * "nothing written yet".
     */
    static StorageManifest manifest() throws Exception {
        return alice.eq.getSignalBridge().getNetworkAPI().getStorageManifest();
    }

    /**
     * Decrypts every record listed in the current manifest with the storage key alice holds now.
     */
    static List<StorageRecord> read() throws Exception {
        return alice.eq.getStorageManager().records(key(), manifest()).stream().map(r -> r.getRecord()).toList();
    }

    /**
     * Replaces the whole remote storage with these records, encrypted under key, at the next
     * manifest version. For example, a current version of 3 gives v = 4, and no manifest gives v =
     * 1. setClearAll(true) drops all earlier items, so only the given records remain.
     */
    static void write(StorageKey key, StorageRecord.Builder... records) throws Exception {
        long v = (manifest() == null ? 0 : manifest().getVersion()) + 1;
        var op = WriteOperation.newBuilder().setClearAll(true);
        var ids = ManifestRecord.newBuilder().setVersion(v);
        for (StorageRecord.Builder r : records) {
            // Each item gets a fresh random 16-byte id. It serves as the item's storage key and as
            // input for its item key, so the manifest identifier and the encrypted item match.
            byte[] raw = new byte[16];
            new SecureRandom().nextBytes(raw);
            // The type value follows the record kind: a contact gives 1, a group v2 gives 3,
            // anything else (the account record here) gives 4.
            ids.addIdentifiers(ManifestRecord.Identifier.newBuilder().setRaw(bs(raw)).setTypeValue(r.hasContact() ? 1 : r.hasGroupV2() ? 3 : 4));
            op.addInsertItem(StorageItem.newBuilder().setKey(bs(raw)).setValue(bs(aesGcm(true, key.deriveItemKey(raw), r.build().toByteArray()))));
        }
        // The identifier list is encrypted with the manifest key derived for version v, so a
        // reader needs the same storage key and version to decrypt it.
        alice.eq.getSignalBridge().getNetworkAPI().writeStorage(op.setManifest(StorageManifest.newBuilder().setVersion(v)
                .setValue(bs(aesGcm(true, key.deriveManifestKey(v), ids.build().toByteArray())))).build());
    }

    /**
     * A contact record for bob with his profile key and the given mute-until timestamp.
     */
    static StorageRecord.Builder bobContact(long muted) {
        return StorageRecord.newBuilder().setContact(ContactRecord.newBuilder().setAci(bobId()).setMutedUntilTimestamp(muted)
                .setProfileKey(bs(bob.eq.getSqliteStorageBean().account().getProfileKey())));
    }

    static String bobId() {
        return aci(bob).toServiceIdString();
    }

    static UserRecord bobUser() {
        return alice.eq.getUserService().getUserByServiceId(aci(bob));
    }

    static SyncMessage.Builder sync() {
        return SyncMessage.newBuilder();
    }

    /**
     * Sent from alice2, so alice receives it as a sync message from her own other device.
     */
    static void send(SyncMessage.Builder message) {
        alice2.eq.getSignalBridge().sendSyncMessage(message.build());
    }

    @Test
    void keysRunStorageSync() throws Exception {
        // A fresh random master key that alice does not know yet; the storage key derived from it
        // must end up in her store.
        byte[] master = new byte[32];
        new SecureRandom().nextBytes(master);
        var key = new MasterKey(master).deriveStorageServiceKey();
        var g = create(bob, alice);
        // Seeds three records: bob muted until 12345, the group blocked, and an account record
        // that turns read receipts off and pins bob's conversation.
        write(key, bobContact(12345), StorageRecord.newBuilder().setGroupV2(GroupV2Record.newBuilder().setMasterKey(bs(g.masterKeyBytes()))
                .setBlocked(true)), StorageRecord.newBuilder().setAccount(AccountRecord.newBuilder().setReadReceipts(false)
                .addPinnedConversations(AccountRecord.PinnedConversation.newBuilder().setContact(AccountRecord.PinnedConversation.Contact.newBuilder()
                        .setServiceId(bobId())))));
        // Drops earlier callbacks so the awaits below only match what this Keys message causes.
        alice.events.clear();
        // The master key travels in a Keys sync message; alice must derive the storage key from it
        // and then read the records written above.
        send(sync().setKeys(SyncMessage.Keys.newBuilder().setMaster(bs(master))));
        alice.await("updateAccount");
        alice.await("updateUser", e -> aci(bob).equals(((UserRecord) a0(e)).aci()));
        // The group must arrive blocked, from the GroupV2 record written with setBlocked(true).
        alice.await("updateGroupRecord", e -> ((GroupRecord) a0(e)).title().equals("Friends") && ((GroupRecord) a0(e)).recipient().blocked());
        var bobKey = bobUser().recipient().key();
        alice.await("recipientUpdateNeeded", e -> bobKey.equals(a0(e)));
        // The key now in alice's store must equal the one derived from the master key that was
        // sent.
        assertArrayEquals(key.serialize(), key().serialize());
        assertEquals(12345, bobUser().recipient().muteUntil());
        assertFalse(db().preference().getPreferences().readReceipts());
        // The pinned conversation from the account record must reach alice's channel data as a
        // pinned channel for bob.
        assertTrue(db().getChannelData().findAll().stream().anyMatch(c -> c.pinned() && c.recipient().key().equals(bobKey)));
    }

    @Test
    void pinAndMuteWriteNewManifests() throws Exception {
        var bobKey = bobUser().recipient().key();
        // Version before the two local changes below; zero when no manifest exists.
        long before = manifest() == null ? 0 : manifest().getVersion();
        // Pinning must upload a manifest whose account record lists bob among the pinned
        // conversations.
        alice.eq.setPin(db().getChannelData().findByRecipientKey(bobKey), true);
        assertTrue(read().stream().anyMatch(r -> r.getAccount().getPinnedConversationsList().stream().anyMatch(p -> p.getContact().getServiceId().equals(bobId()))));
        assertTrue(alice.eq.updateMuteUntil(bobKey, 999));
        // Each of the two changes, pin and then mute, raises the manifest version by one.
        assertEquals(before + 2, manifest().getVersion());
        assertTrue(read().stream().anyMatch(r -> r.getContact().getAci().equals(bobId()) && r.getContact().getMutedUntilTimestamp() == 999));
    }

    @Test
    void syncMessagesFromOtherDevice() throws Exception {
        send(sync().setConfiguration(SyncMessage.Configuration.newBuilder().setReadReceipts(true)));
        // A Configuration sync with read receipts on must be stored as the readReceiptEnable
        // property set to "true".
        alice.await("setConfigProperty", e -> "readReceiptEnable".equals(a0(e)) && "true".equals(e.arg(1)));

        var stranger = new Aci(UUID.randomUUID());
        // Makes the stranger known to alice before the Blocked message names it.
        alice.eq.getUserService().getUserByServiceId(stranger);
        // Blocked entries carry the bare UUID string, not the service-id string used in the other
        // messages.
        send(sync().setBlocked(SyncMessage.Blocked.newBuilder().addAcis(stranger.getRawUUID().toString())));
        alice.await("updateUser", e -> stranger.equals(((UserRecord) a0(e)).aci()) && ((UserRecord) a0(e)).recipient().blocked());

        // bob sends a real message so alice has a record; the Read sync then names it by sender
        // ACI and sent timestamp.
        bob.eq.sendMessage(bob.eq.getUserService().getUserByServiceId(aci(alice)).recipient().key(), new Message("read me"));
        var m = heard(alice, "read me");
        send(sync().addRead(SyncMessage.Read.newBuilder().setSenderAci(bobId()).setTimestamp(m.dateSent())));
        alice.await("gotMessageRead", e -> m.key().equals(((MessageRecord) a0(e)).key()) && (boolean) e.arg(1));

        long t = System.currentTimeMillis();
        // A Sent sync for a message alice's other device sent to bob; alice must store it with
        // bob's recipient as receiver.
        send(sync().setSent(SyncMessage.Sent.newBuilder().setDestinationServiceId(bobId())
                .setTimestamp(t).setMessage(DataMessage.newBuilder().setBody("sent elsewhere").setTimestamp(t))));
        assertEquals(bobUser().recipient().key(), heard(alice, "sent elsewhere").receiverKey());
        // This one goes to an ACI alice has never seen; alice must create a recipient for it and
        // use that recipient as receiver. t + 1 keeps its timestamp apart from the previous Sent
        // message.
        var newcomer = new Aci(UUID.randomUUID());
        send(sync().setSent(SyncMessage.Sent.newBuilder().setDestinationServiceId(newcomer.toServiceIdString())
                .setTimestamp(t + 1).setMessage(DataMessage.newBuilder().setBody("to a newcomer").setTimestamp(t + 1))));
        var toNewcomer = heard(alice, "to a newcomer");
        assertEquals(alice.eq.getUserService().getUserByServiceId(newcomer).recipient().key(), toNewcomer.receiverKey());

        // Rewrites storage with only bob's contact muted until 4242; FetchLatest for the storage
        // manifest then makes alice read it again.
        write(key(), bobContact(4242));
        send(sync().setFetchLatest(SyncMessage.FetchLatest.newBuilder().setType(SyncMessage.FetchLatest.Type.STORAGE_MANIFEST)));
        alice.await("updateUser", e -> aci(bob).equals(((UserRecord) a0(e)).aci()) && ((UserRecord) a0(e)).recipient().muteUntil() == 4242);

        // alice2 has no storage key yet, because secondDevice cleared it.
        assertNull(alice2.eq.getStorageKey());
        // Polls up to 200 times at 100 ms (about 20 s) for alice's processor to log a "KEYS"
        // request. The handler is flushed each round because StreamHandler buffers.
        for (int i = 0; i < 200 && !LOGS.toString().contains("KEYS"); i++) {
            TestSupport.sleep(100);
            HANDLER.flush();
        }
        assertTrue(LOGS.toString().contains("KEYS"), "alice heard no Keys request");
        // alice answers with a Keys sync message; alice2 must then hold a storage key, polled the
        // same way.
        alice.eq.getSignalBridge().sendSyncMessage(sync().setKeys(SyncMessage.Keys.newBuilder().setMaster(bs(new byte[32]))).build());
        for (int i = 0; i < 200 && alice2.eq.getStorageKey() == null; i++) {
            TestSupport.sleep(100);
        }
        assertNotNull(alice2.eq.getStorageKey());
    }

    @Test
    void profiles() throws Exception {
        Aci aci = aci(bob);
        // bob's profile key; its version and commitment are uploaded together with fields
        // encrypted under it.
        var pk = new ProfileKey(bob.eq.getSqliteStorageBean().account().getProfileKey());
        byte[] k = pk.serialize();
        // The name is given and family name joined by a zero byte, padded with zeros to 53 bytes
        // before encryption.
        bob.eq.getSignalBridge().getNetworkAPI().setProfile(pk.getProfileKeyVersion(aci).serialize(), pk.getCommitment(aci).serialize(),
                aesGcm(true, k, Arrays.copyOf("Bob\0Builder".getBytes(), 53)), aesGcm(true, k, "I build".getBytes()),
                null, aesGcm(true, k, "AVATAR".getBytes()));
        // A 31-byte key, one byte short, must end the retrieval future exceptionally.
        assertTrue(alice.eq.profileManager.retrieveAndStoreProfile(aci, Arrays.copyOf(k, 31), null).isCompletedExceptionally());
        alice.eq.retrieveUserByUuidAndProfileKey(aci.getRawUUID(), k);
        // Waiting for family name "Builder" shows the decrypted name was split at the zero byte.
        UserRecord u = a0(alice.await("updateUser", e -> "Builder".equals(((UserRecord) a0(e)).familyName())));
        assertEquals("Bob", u.givenName());
        assertEquals("I build", u.about());
        assertEquals("AVATAR", Files.readString(Path.of(u.avatarPath())));
    }

    @Test
    void usernames() throws Exception {
        var name = alice.eq.reserveUsername("alice");
        // Confirming the reserved name must produce an account update with a username link and put
        // the username into the account record.
        assertTrue(alice.eq.confirmReservation(name));
        UsernameLink link = GroupTest.<Account>a0(alice.await("updateAccount", e -> ((Account) a0(e)).getUsernameLink() != null)).getUsernameLink();
        assertTrue(read().stream().anyMatch(r -> r.getAccount().getUsername().equals(name.getUsername())));
        // Only the link color changes, to 5; the new value must be written to storage.
        alice.eq.updateUsernameLink(new UsernameLink(link.getEntropy(), link.getServerId(), 5));
        assertTrue(read().stream().anyMatch(r -> r.getAccount().getUsernameLink().getColor() == 5));
        alice.events.clear();
        // Storage is replaced with an empty account record; after the fetch, alice's username link
        // must be gone.
        write(key(), StorageRecord.newBuilder().setAccount(AccountRecord.newBuilder()));
        send(sync().setFetchLatest(SyncMessage.FetchLatest.newBuilder().setType(SyncMessage.FetchLatest.Type.STORAGE_MANIFEST)));
        alice.await("updateAccount", e -> ((Account) a0(e)).getUsernameLink() == null);
        // The server-side lookup still finds alice by her username, and an unknown name gives
        // null.
        assertEquals(aci(alice), bob.eq.searchByUsername(name.getUsername()).aci());
        assertNull(bob.eq.searchByUsername("nobody.42"));
    }
}
