/*
 * Drives the storage layer under one registered peer, writing through the SqliteStorageBean data
 * objects and reading back through EquationManager. Bob is a user created for a random ACI and
 * given a profile name, and bk, his recipient key, receives every message inserted here. Further
 * tests cover pre-key rollback in a failed transaction and settings that outlast a new manager on
 * the same directory.
 */
package io.pelvilin.equation;

import com.google.protobuf.ByteString;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.draft.DraftRecord;
import io.pelvilin.clientdata.draft.UpdateDraftRequest;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.*;
import io.pelvilin.clientdata.quote.QuoteKey;
import io.pelvilin.clientdata.quote.QuoteRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.user.UserRecord;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.ecc.ECKeyPair;
import org.signal.libsignal.protocol.state.PreKeyRecord;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.storageservice.protos.groups.local.DecryptedGroup;
import org.signal.storageservice.protos.groups.local.DecryptedMember;
import org.whispersystems.signalservice.internal.SignalServiceProtos.AttachmentPointer;

import static org.junit.jupiter.api.Assertions.*;

class StorageLayerTest {

    static TestSupport.Peer a;
    static EquationManager eq;
    static SqliteStorageBean db;
    static UserRecord bob;
    static RecipientKey bk;

    @BeforeAll
    static void peer() throws Exception {
        a = TestSupport.register();
        eq = a.eq;
        db = eq.getSqliteStorageBean();
        // Looking up an unknown ACI yields a user record with its own key and recipient key.
        bob = eq.getUserService().getUserByServiceId(new ServiceId.Aci(UUID.randomUUID()));
        bk = bob.recipient().key();
        db.getUserData().setProfileName(bob.key(), "Bob", "Smith");
    }

    @AfterAll
    static void close() {
        a.close();
    }

    @Test
    void conversationsUsersGroupsDrafts() throws Exception {
        // The group has Bob as its only member and no avatar.
        db.getGroupData().updateWithAvatar(new GroupMasterKey(new byte[32]), DecryptedGroup.newBuilder().setTitle("Team")
                .addMembers(DecryptedMember.newBuilder().setAciBytes(ByteString.copyFrom(bob.aci().toServiceIdBinary())))
                .build(), null);
        // Reads the first group, which relies on this being the peer's only group.
        GroupRecord g = eq.getAllGroups().get(0);
        RecipientKey gk = g.recipient().key();
        assertEquals("Team", eq.getGroupRecordByRecipientKey(gk).title());
        assertEquals(bob.key(), g.members().get(0).userKey());
        // All users are exactly Bob and the account's own user.
        assertEquals(Set.of(bob.aci(), eq.getAccount().getUser().aci()),
                eq.getAllUsers().stream().map(UserRecord::aci).collect(Collectors.toSet()));
        // Given and family name are joined with a space.
        assertEquals("Bob Smith", eq.getUserByRecipientKey(bk).name());

        ChannelRecord c = eq.getChannelByRecipientKey(bk);
        assertEquals(bk, c.recipient().key());
        assertTrue(eq.getAllChannels().stream().map(r -> r.recipient().key()).toList().containsAll(List.of(bk, gk)));
        // Search ignores case, since SMITH finds Bob's channel. With "tea" the group is found at
        // offset 0, while offset 1 skips that single match and returns nothing.
        assertEquals(List.of(c), eq.searchChannels("SMITH", 5, 0));
        assertEquals(gk, eq.searchChannels("tea", 5, 0).get(0).recipient().key());
        assertEquals(List.of(), eq.searchChannels("tea", 5, 1));

        List<BodyRange> bold = List.of(BodyRange.fromStyle(BodyRange.Style.BOLD, 0, 2));
        eq.updateDraft(c.key(), new UpdateDraftRequest("hi", bold, null));
        // Saving the draft raises updatedDraft; clearing it raises clearedDraft with the channel
        // key and leaves no draft.
        a.await("updatedDraft", e -> ((DraftRecord) e.arg(0)).body().equals("hi"));
        assertEquals(bold, eq.getDraftForChannel(c.key()).get().bodyRanges());
        eq.clearDraft(c.key());
        a.await("clearedDraft", e -> e.arg(0).equals(c.key()));
        assertTrue(eq.getDraftForChannel(c.key()).isEmpty());
    }

    /**
     * Every insert goes to bk whoever the sender; sent is the timestamp that orders messages and
     * that read marks compare against.
     */
    static MessageKey insert(UserKey from, String body, long sent, StoryType story, InfoMessage info) {
        InsertMessageRequest r = new InsertMessageRequest();
        r.setSenderKey(from);
        r.setReceiverKey(bk);
        r.setContent(body);
        r.setTimestamp(sent);
        r.setStoryType(story);
        r.setInfoMessage(info);
        return db.getMessageData().insertMessage(r);
    }

    static List<String> bodies(List<MessageRecord> l) {
        return l.stream().map(MessageRecord::body).toList();
    }

    @Test
    void messagesTheirPartsAndRules() {
        MessageKey m1 = insert(bob.key(), "m1", 1, StoryType.NONE, null);
        insert(bob.key(), "m2", 2, StoryType.NONE, null);
        insert(bob.key(), "story", 3, StoryType.STORY, null);
        insert(bob.key(), "m4", 4, StoryType.NONE, null);
        insert(bob.key(), "i", 5, StoryType.NONE, new InfoMessage(InfoMessage.Type.INFO_TIMER_OTHER, "x", "5"));
        MessageKey m6 = insert(eq.getAccount().getUser().key(), "m6", 6, StoryType.NONE, null);
        // The story is left out, leaving five messages in timestamp order.
        assertEquals(List.of("m1", "m2", "m4", "i", "m6"), bodies(eq.getMessagesForRecipientKey(bk)));
        // With 5 and 2 the result is m2 and m4: of the non-story messages sent before 5 (m1, m2,
        // m4), the latest two in ascending order. With 6 and 1 it is the info message at 5.
        assertEquals(List.of("m2", "m4"), bodies(eq.getMessagesForRecipientKey(bk, 5, 2)));
        assertEquals(List.of("x", "5"), eq.getMessageByKey(eq.getMessagesForRecipientKey(bk, 6, 1).get(0).key())
                .infoMessage().args());

        ChannelKey ck = eq.getChannelByRecipientKey(bk).key();
        // Three unread: Bob's regular messages m1, m2 and m4; the info message and the own m6 are
        // not counted. Marking read up to 2 leaves only m4, so the count drops to 1.
        assertEquals(3, eq.checkUnreadMessagesForChannel(ck));
        db.getChannelData().updateLastRead(ck, 2);
        assertEquals(1, eq.checkUnreadMessagesForChannel(ck));
        // The change is announced with gotReadUpdate, whose third argument is the new count.
        a.await("gotReadUpdate", e -> e.arg(0).equals(bk) && (int) e.arg(2) == 1);

        // A quote of m1 on m6; its author name comes from Bob's profile.
        db.getQuoteData().addQuote(new QuoteRecord(new QuoteKey(), m6, m1, "m1", List.of(), QuoteRecord.Type.NORMAL));
        assertEquals("Bob Smith", eq.getQuoteByMessageKey(m6).authorName());
        db.getReactionData().addReaction(m6, bk, "+", 7);
        assertEquals("+", eq.getReactionsByMessageKey(m6).get(0).emoji());
        db.getAttachmentData().addAttachment(m6, AttachmentPointer.newBuilder().setContentType("image/png").build(), "f");
        assertEquals("image/png", eq.getAttachmentsByMessageKey(m6).get(0).contentType());
        db.getReceiptData().addReceipt(new ReceiptDbRecord(new ReceiptKey(), bob.key(), m6, ReceiptType.READ, 8,
                ReceiptProtocol.DEFAULT));
        assertEquals(ReceiptType.READ, eq.getReceiptsByMessageKey(m6).get(0).type());
    }

    @Test
    void failedPreKeyBatchIsRolledBack() {
        WaveStore store = eq.getAciStore();
        // Pre-key 16000001 is stored inside a transaction that then throws; the failure surfaces
        // as IllegalStateException and the key must be absent afterwards.
        assertThrows(IllegalStateException.class, () -> store.inTransaction(() -> {
            store.storePreKey(16000001, new PreKeyRecord(16000001, ECKeyPair.generate()));
            throw new IllegalArgumentException("batch broken");
        }));
        assertFalse(store.containsPreKey(16000001));
    }

    @Test
    void settingsPersistAcrossRestart() throws Exception {
        // Each manager gets a new SqliteStorageBean on the same directory, so only what was
        // persisted there carries over.
        Path root = Files.createTempDirectory("eq");
        EquationManager e = new EquationManager(new SqliteStorageBean(root), TestSupport.config());
        // A new directory starts with all four settings off.
        assertFalse(e.isUseProxy() || e.isUseQuic() || e.isUseAW() || e.isUseLibsignalNet());
        e.setUseProxy(true);
        e.setUseQuic(true);
        e.setUseAW(true);
        e.setUseLibsignalNet(true);
        e.shutdown();
        e = new EquationManager(new SqliteStorageBean(root), TestSupport.config());
        assertTrue(e.isUseProxy() && e.isUseQuic() && e.isUseAW() && e.isUseLibsignalNet());
        // A setting can still be turned off after the restart.
        e.setUseAW(false);
        assertFalse(e.isUseAW());
        e.shutdown();
    }
}
