/*
 * Walks through linking a second device to a registered account, with the test itself acting as
 * the primary that builds and encrypts the provision message. Tests run in name order and share
 * static state: a sets up the peers and message and checks that a tampered envelope is refused, b
 * delivers an intact one, c creates B's account from it, d uploads a backup archive for B to
 * import and then checks live delivery to both devices, and e unlinks B. Results of B's
 * provisioning arrive through the three callback methods, which complete the futures the tests
 * wait on.
 */
package io.pelvilin.equation;

import com.google.protobuf.ByteString;
import io.pelvilin.equation.TestSupport.Peer;
import io.pelvilin.equation.model.DeviceLinkOptions;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.net.NetworkAPI;
import io.pelvilin.equation.provision.ProvisioningClient;
import io.pelvilin.equation.provision.ProvisioningManager;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.GZIPOutputStream;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.signal.libsignal.messagebackup.BackupKey;
import org.signal.libsignal.messagebackup.MessageBackupKey;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.whispersystems.signalservice.internal.ProvisioningProtos.ProvisionMessage;
import org.whispersystems.signalservice.internal.backup.*;

import static org.junit.jupiter.api.Assertions.*;

// The test plays the primary P; B links to P's account as device 2.
@TestMethodOrder(MethodOrderer.MethodName.class)
class LinkDeviceTest implements ProvisioningClient {

    /**
     * p is the primary account, q a separate account that sends to it, and b the device being
     * linked.
     */
    static Peer p, q, b;
    static NetworkAPI api;
    static ServiceId.Aci aci;
    static ProvisionMessage pm;
    static String address;
    /**
     * One fixed key used both to encrypt the archive in d_transfer and in B's transfer request, so
     * both sides derive the same archive keys.
     */
    static byte[] backupKey = new byte[32];
    /**
     * Both futures are completed once and never reset, so the failure from test a stays recorded
     * and received must stay incomplete until test b.
     */
    static CompletableFuture<String> failed = new CompletableFuture<>();
    static CompletableFuture<ProvisionMessage> received = new CompletableFuture<>();

    /**
     * Replaced at the start of each link, so each provisioning run waits for its own URL.
     */
    static CompletableFuture<String> url;

    public void gotProvisioningUrl(String u) {
        url.complete(u);
    }

    public void gotProvisionMessage(ProvisionMessage m) {
        received.complete(m);
    }

    public void provisioningFailed(String reason) {
        failed.complete(reason);
    }

    /**
     * Starts a provisioning session on B and waits up to 20 seconds for its URL. The raw query is
     * split on = and &, so a query k1=v1&k2=v2 gives [k1, v1, k2, v2]: index 1 is the address to
     * send to and index 3 the URL-encoded Base64 public key that pm is encrypted to.
     */
    byte[] link() throws Exception {
        url = new CompletableFuture<>();
        b.eq.startProvisioning(this);
        String[] u = URI.create(url.get(20, TimeUnit.SECONDS)).getRawQuery().split("[=&]");
        address = u[1];
        return ProvisioningManager.encrypt(pm, new ECPublicKey(Base64.getDecoder().decode(URLDecoder.decode(u[3], "UTF-8")))).toByteArray();
    }

    @Test
    void a_badMacRefused() throws Exception {
        p = TestSupport.register();
        q = TestSupport.register();
        // B is built in a new temporary directory rather than registered, so it has no account
        // until c_createAccount.
        b = new Peer(Files.createTempDirectory("eq"), TestSupport.config(), "B");
        b.eq.initialize();
        api = p.eq.getSignalBridge().getNetworkAPI();
        var acct = p.eq.getSqliteStorageBean().account();
        aci = acct.getAci();
        // The provision message carries P's ACI, PNI, both identity key pairs and number, plus a
        // fresh device link code from the service.
        pm = ProvisionMessage.newBuilder().setAci(aci.toServiceIdString()).setPni(acct.getPni().toServiceIdString())
                .setAciIdentityKeyPublic(ByteString.copyFrom(acct.getAciIdentityPublicKey()))
                .setAciIdentityKeyPrivate(ByteString.copyFrom(acct.getAciIdentityPrivateKey()))
                .setPniIdentityKeyPublic(ByteString.copyFrom(acct.getPniIdentityPublicKey()))
                .setPniIdentityKeyPrivate(ByteString.copyFrom(acct.getPniIdentityPrivateKey()))
                .setNumber(p.number).setProvisioningCode(api.getDeviceLinkCode()).setProfileKey(ByteString.copyFrom(new byte[32])).build();
        byte[] env = link();
        // Flipping the lowest bit of the last byte corrupts the envelope, which B must report as a
        // failure mentioning MAC without completing received.
        env[env.length - 1] ^= 1;
        api.sendProvisioningMessage(address, env);
        assertTrue(failed.get(20, TimeUnit.SECONDS).contains("MAC"));
        assertFalse(received.isDone());
    }

    @Test
    void b_provisioning() throws Exception {
        // A new link run gives a new session and address; this time the envelope is sent
        // unchanged.
        byte[] env = link();
        api.sendProvisioningMessage(address, env);
        assertEquals(pm, received.get(20, TimeUnit.SECONDS));
    }

    @Test
    void c_createAccount() throws Exception {
        List<String> updates = new ArrayList<>();
        // Progress messages are collected only to show that createAccount reported at least one.
        b.eq.createAccount(received.get(), "second", new DeviceLinkOptions(false, false, true, null), updates::add);
        assertFalse(updates.isEmpty());
        assertEquals(aci, b.eq.getAccount().getUser().aci());
        // Device ids 1 and 2 show B was added as the second device of the same ACI.
        assertEquals(List.of(1, 2), api.getDeviceIds(aci));
    }

    /**
     * Builds a standard message in chat 7 with sent date 3000 minus author times 1000: author 1
     * (self) sends at 2000 and author 2 (Bob) at 1000, which puts Bob's message first by date.
     */
    static Frame.Builder item(long author, String body, ChatItem.Builder c) {
        return Frame.newBuilder().setChatItem(c.setChatId(7).setAuthorId(author).setDateSent(3000 - author * 1000)
                .setStandardMessage(StandardMessage.newBuilder().setText(Text.newBuilder().setBody(body))));
    }

    @Test
    void d_transfer() throws Exception {
        // The archive is a length-delimited BackupInfo followed by length-delimited frames, then
        // gzipped, then encrypted.
        var frames = new ByteArrayOutputStream();
        BackupInfo.newBuilder().setVersion(1).build().writeDelimitedTo(frames);
        for (Frame.Builder f : List.of(Frame.newBuilder().setAccount(AccountData.newBuilder().setGivenName("Alice")),
                Frame.newBuilder().setRecipient(Recipient.newBuilder().setId(1).setSelf(Self.getDefaultInstance())),
                Frame.newBuilder().setRecipient(Recipient.newBuilder().setId(2).setContact(Contact.newBuilder()
                        .setAci(ByteString.copyFrom(ByteBuffer.allocate(16).putLong(7).putLong(7).array())).setProfileGivenName("Bob"))),
                Frame.newBuilder().setChat(Chat.newBuilder().setId(7).setRecipientId(2)),
                item(2, "hi from bob", ChatItem.newBuilder().setIncoming(IncomingMessageDetails.newBuilder().setRead(true))),
                item(1, "hi bob", ChatItem.newBuilder().setOutgoing(OutgoingMessageDetails.getDefaultInstance())))) {
            f.build().writeDelimitedTo(frames);
        }
        var gz = new ByteArrayOutputStream();
        try (var g = new GZIPOutputStream(gz)) {
            g.write(frames.toByteArray());
        }
        var bk = new BackupKey(backupKey);
        var mbk = new MessageBackupKey(bk, bk.deriveBackupId(aci));
        // The 64-byte attachment key is the AES key followed by the HMAC key, both derived from
        // the backup key and the backup id for this ACI.
        var key = ByteBuffer.allocate(64).put(mbk.getAesKey()).put(mbk.getHmacKey());
        // Stored for device 2, so B's transfer request finds it.
        api.setTransferArchive(2, api.uploadAttachment(AttachmentUtil.encrypt(gz.toByteArray(), key.array())));
        b.eq.requestTransfer(s -> { }, backupKey, aci).get(60, TimeUnit.SECONDS);
        var bob = b.eq.getUserService().getUserByServiceId(new ServiceId.Aci(new UUID(7, 7)));
        assertEquals("Bob", bob.name());
        // Messages come back by sent date: Bob's at 1000 before self's at 2000.
        assertEquals(List.of("hi from bob", "hi bob"), b.eq.getMessagesForRecipientKey(bob.recipient().key()).stream().map(MessageRecord::body).toList());
        b.await("updateAccount");
        // After the transfer B is initialized again and starts listening, so it can receive live
        // messages.
        b.eq.initialize();
        b.eq.startListening();
        // q sends one message to the shared ACI, and both P and B must receive it.
        q.eq.sendMessage(q.eq.getUserService().getUserByServiceId(aci).recipient().key(), new Message("to both"));
        p.await("gotMessageRecord", e -> "to both".equals(((MessageRecord) e.arg(0)).body()));
        b.await("gotMessageRecord", e -> "to both".equals(((MessageRecord) e.arg(0)).body()));
    }

    @Test
    void e_unlink() throws Exception {
        // Only device 1 remains after B unlinks itself.
        b.eq.unlink();
        assertEquals(List.of(1), api.getDeviceIds(aci));
    }
}
