/*
 * Exercises group messaging end to end among three registered peers that are created once for the
 * class. Bob creates each group directly through the network API, encrypting the title, avatar and
 * member ids with the group cipher; the other peers learn of it only when group content arrives.
 * Group edits go through change, which patches the group on the service and then sends the signed
 * change inside a group message at the next revision. Every check waits for a named event on a
 * peer, so each step must happen before the event it awaits is checked.
 */
package io.pelvilin.equation;

import com.google.protobuf.ByteString;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.InfoMessage;
import io.pelvilin.equation.TestSupport.*;
import io.pelvilin.equation.model.*;
import java.nio.file.*;
import java.util.*;
import org.junit.jupiter.api.*;
import org.signal.libsignal.protocol.ServiceId.Aci;
import org.signal.libsignal.zkgroup.groups.*;
import org.signal.storageservice.protos.groups.*;
import org.signal.storageservice.protos.groups.GroupChange.Actions;
import org.whispersystems.signalservice.internal.SignalServiceProtos.*;

import static io.pelvilin.clientdata.message.InfoMessage.Type.*;
import static io.pelvilin.equation.TestSupport.register;
import static org.junit.jupiter.api.Assertions.*;

class GroupTest {

    /**
     * Created in setUp and closed in tearDown; groups are made per test, but the peers and their
     * event histories carry over from test to test.
     */
    static Peer alice, bob, carol;

    @BeforeAll
    static void setUp() throws Exception {
        alice = register();
        bob = register();
        carol = register();
    }

    @AfterAll
    static void tearDown() {
        List.of(alice, bob, carol).forEach(Peer::close);
    }

    static Aci aci(Peer p) {
        return p.eq.getAccount().getUser().aci();
    }

    static ByteString bs(byte[] b) {
        return ByteString.copyFrom(b);
    }

    /**
     * Unchecked cast of the event's first argument to the type the call site expects; a wrong type
     * fails with ClassCastException where the value is used.
     */
    static <T> T a0(Event e) {
        return (T) e.arg(0);
    }

    /**
     * Derives the secret params from the record's master key, so the cipher matches the one the
     * creator used for ids and blobs.
     */
    static ClientZkGroupCipher cipher(GroupRecord g) {
        return new ClientZkGroupCipher(GroupSecretParams.deriveFromMasterKey(g.getMasterKey()));
    }

    /**
     * A null peer yields a fresh random ACI, which lets a test add a member who is none of the
     * registered peers.
     */
    static ByteString id(ClientZkGroupCipher c, Peer p) {
        return bs(c.encrypt(p == null ? new Aci(UUID.randomUUID()) : aci(p)).serialize());
    }

    static ByteString blob(ClientZkGroupCipher c, GroupAttributeBlob.Builder b) throws Exception {
        return bs(c.encryptBlob(b.build().toByteArray()));
    }

    /**
     * The creator is added as administrator and each extra peer with the default role. The avatar
     * blob is uploaded first and the group stores what the upload returns. The result is read back
     * by the creator from the master key, so it reflects what the service stored.
     */
    static GroupRecord create(Peer creator, Peer... members) throws Exception {
        var gsp = GroupSecretParams.generate();
        var c = new ClientZkGroupCipher(gsp);
        var auth = creator.eq.getAccountManager().getAuthorization(gsp).toString();
        var net = creator.eq.getSignalBridge().getNetworkAPI();
        var g = Group.newBuilder().setPublicKey(bs(gsp.getPublicParams().serialize()))
                .setTitle(blob(c, GroupAttributeBlob.newBuilder().setTitle("Friends")))
                .setAvatar(net.uploadGroupAvatar(auth, blob(c, GroupAttributeBlob.newBuilder().setAvatar(ByteString.copyFromUtf8("AV"))).toByteArray()))
                .addMembers(Member.newBuilder().setUserId(id(c, creator)).setRole(Member.Role.ADMINISTRATOR));
        for (Peer p : members) {
            g.addMembers(Member.newBuilder().setUserId(id(c, p)));
        }
        net.createGroup(auth, g.build());
        return creator.eq.retrieveGroupFromMasterKeyBytes(gsp.getMasterKey().serialize());
    }

    /**
     * Always patches as Bob, whoever created the group. The new revision is the record's revision
     * plus one, and the signed change is then sent to members at that same revision, so g must
     * hold the group's current revision for the two to line up.
     */
    static void change(GroupRecord g, Actions.Builder actions) throws Exception {
        var am = bob.eq.getAccountManager();
        var change = am.getGroupsV2Api().patchGroup(actions.setRevision(g.revision() + 1).build(),
                am.getAuthorization(GroupSecretParams.deriveFromMasterKey(g.getMasterKey())));
        bob.eq.getSignalBridge().sendSignalGroupMessage(DataMessage.newBuilder().setTimestamp(System.currentTimeMillis())
                .setGroupV2(GroupContextV2.newBuilder().setMasterKey(bs(g.masterKeyBytes()))
                        .setRevision(g.revision() + 1).setGroupChange(change.toByteString())), null, g, 0, null).get();
    }

    /**
     * Blocks until p reports a message record with exactly this body, then returns that record.
     */
    static MessageRecord heard(Peer p, String body) {
        return a0(p.await("gotMessageRecord", e -> body.equals(((MessageRecord) a0(e)).body())));
    }

    /**
     * Only Alice is watched: waits for her next message record that carries an info message of the
     * given type.
     */
    static void info(InfoMessage.Type type) {
        alice.await("gotMessageRecord", e -> ((MessageRecord) a0(e)).infoMessage() != null && ((MessageRecord) a0(e)).infoMessage().type() == type);
    }

    @Test
    void groupMessageFetchesGroupAndItsReactionAndDeleteReachMembers() throws Exception {
        // Bob creates the group, so Alice and Carol first meet it through the incoming message.
        var g = create(bob, alice, carol);
        Path file = Files.writeString(Files.createTempFile("att", ".txt"), "attached");
        bob.eq.sendGroupMessage(g.recipient().key(), new Message("hello group"), List.of(new Attachment(file, "text/plain", "a.txt")));
        // Argument 1 must be this group's recipient key and argument 2 the value 0; the same shape
        // is matched later with value 2 after Alice reads.
        bob.await("gotReceiptMessage", e -> g.recipient().key().equals(e.arg(1)) && (int) e.arg(2) == 0);
        var m = heard(alice, "hello group");
        assertEquals(1, alice.eq.getAttachmentsByMessageKey(m.key()).size());
        heard(carol, "hello group");
        // Matched by master key rather than by Bob's recipient key, since the key on Bob's record
        // comes from Bob's store.
        var a = alice.eq.getAllGroups().stream().filter(x -> Arrays.equals(x.masterKeyBytes(), g.masterKeyBytes())).findFirst().get();
        assertEquals(a.recipient().key(), m.receiverKey());
        assertEquals("Friends", alice.eq.getGroupRecordByRecipientKey(a.recipient().key()).title());
        // Three members: Bob as creator plus Alice and Carol.
        assertEquals(3, a.members().size());
        // The avatar was fetched and decrypted into a local file holding the original bytes.
        assertEquals("AV", Files.readString(Path.of(a.avatarPath())));
        var fromCarol = carol.eq.getAllGroups().stream().filter(x -> Arrays.equals(x.masterKeyBytes(), g.masterKeyBytes())).findFirst().get();
        carol.eq.sendGroupMessage(fromCarol.recipient().key(), new Message("carol too"), List.of());
        long carolSent = heard(alice, "carol too").dateSent();
        // Reading the channel up to now sends receipts to each sender for their own messages:
        // Bob's list holds his message's timestamp, Carol's holds hers.
        alice.eq.clientRead(m.channelKey(), System.currentTimeMillis());
        bob.await("gotReceiptMessage", e -> (int) e.arg(2) == 2 && ((List<?>) e.arg(3)).equals(List.of(m.dateSent())));
        carol.await("gotReceiptMessage", e -> (int) e.arg(2) == 2 && ((List<?>) e.arg(3)).equals(List.of(carolSent)));
        alice.eq.sendReaction("👍", m.key(), false);
        bob.await("gotReaction", e -> e.arg(1).toString().contains("👍"));
        carol.await("gotReaction", e -> e.arg(1).toString().contains("👍"));
        // Bob deletes his own copy, found by body; with the true flag Alice and Carol report a
        // removal whose argument 2 is true.
        bob.eq.deleteMessage(heard(bob, "hello group").key(), true);
        alice.await("gotMessageRemoved", e -> m.key().equals(e.arg(1)) && (boolean) e.arg(2));
        carol.await("gotMessageRemoved", e -> (boolean) e.arg(2));
    }

    @Test
    void groupChangeInMessageIsAppliedAndOwnTimerChangeReachesServiceAndMembers() throws Exception {
        // Only Bob and Alice at first; the change below adds a third, random member.
        var g = create(bob, alice);
        var key = alice.eq.retrieveGroupFromMasterKeyBytes(g.masterKeyBytes()).recipient().key();
        var c = cipher(g);
        // The title change and the added member go in one action set, so a single revision carries
        // both and Alice must see both in one update.
        change(g, Actions.newBuilder().setModifyTitle(Actions.ModifyTitleAction.newBuilder().setTitle(blob(c, GroupAttributeBlob.newBuilder()
                .setTitle("Best Friends")))).addAddMembers(Actions.AddMemberAction.newBuilder().setAdded(Member.newBuilder().setUserId(id(c, null)))));
        alice.await("updateGroupRecord", e -> ((GroupRecord) a0(e)).title().equals("Best Friends") && ((GroupRecord) a0(e)).members().size() == 3);
        info(INFO_GROUP_TITLE_CHANGED);

        // Revision 2 counts two changes since creation: Bob's patch and this timer change, each
        // adding one.
        alice.eq.sendExpireTimerMessage(key, 60);
        assertEquals(2, alice.eq.getGroupRecordByRecipientKey(key).revision());
        assertEquals(60, alice.eq.getGroupRecordByRecipientKey(key).disappearingTimer());
        // Bob is matched on g's recipient key, since g is Bob's own record.
        bob.await("gotRecipientExpirationUpdate", e -> g.recipient().key().equals(a0(e)) && (int) e.arg(1) == 60);
        assertEquals(60, bob.eq.retrieveGroupFromMasterKeyBytes(g.masterKeyBytes()).disappearingTimer());
    }

    @Test
    void ignoresBlockedGroupsAndContentInGroupsWithoutMembers() throws Exception {
        var g = create(bob, alice);
        // Alice fetches the group first so she has a record for the block to mark.
        alice.eq.retrieveGroupFromMasterKeyBytes(g.masterKeyBytes());
        Peer alice2 = TestSupport.secondDevice(alice);
        // The block arrives as a sync message from a second device of Alice, so her primary
        // applies it as if blocked elsewhere; the second device is then closed and unlinked so it
        // plays no further part.
        alice2.eq.getSignalBridge().sendSyncMessage(SyncMessage.newBuilder().setBlocked(SyncMessage.Blocked.newBuilder()
                .addGroupIds(bs(g.getGroupIdentifier().serialize()))).build());
        alice.await("updateGroupRecord", e -> ((GroupRecord) a0(e)).recipient().blocked());
        alice2.close();
        alice.eq.getSignalBridge().getNetworkAPI().unlink(alice2.eq.getLocalDeviceId());
        ignored(g, "blocked");

        var empty = create(bob, alice);
        alice.eq.retrieveGroupFromMasterKeyBytes(empty.masterKeyBytes());
        var c = cipher(empty);
        // Removing both Alice and Bob leaves the group with no members.
        change(empty, Actions.newBuilder().addDeleteMembers(Actions.DeleteMemberAction.newBuilder().setDeletedUserId(id(c, alice)))
                .addDeleteMembers(Actions.DeleteMemberAction.newBuilder().setDeletedUserId(id(c, bob))));
        info(INFO_GROUP_MEMBER_LEFT);
        ignored(empty, "nobody here");
    }

    /**
     * Clears Bob's events so the receipt awaited next belongs to this send. A direct message to
     * Alice is then awaited as a marker after the group send, and only then is her event history
     * checked for the group text.
     */
    static void ignored(GroupRecord g, String text) throws Exception {
        bob.events.clear();
        bob.eq.sendGroupMessage(g.recipient().key(), new Message(text));
        bob.await("gotReceiptMessage");
        bob.eq.sendMessage(bob.eq.getUserService().getUserByServiceId(aci(alice)).recipient().key(), new Message("after " + text));
        heard(alice, "after " + text);
        assertTrue(alice.events.stream().noneMatch(e -> e.name().equals("gotMessageRecord") && text.equals(((MessageRecord) a0(e)).body())));
    }
}
