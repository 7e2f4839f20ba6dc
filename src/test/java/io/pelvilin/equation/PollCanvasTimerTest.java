/*
 * Exercises polls, shared canvases and disappearing-message timers between the two peers a and b
 * from TestSupport.TwoPeers. toB and toA are each side's recipient key for the other, computed
 * once before the tests. Each step acts on one peer and then waits for the matching event on the
 * other, so checks follow delivery order.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.canvas.CanvasEntryDbRecord;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.message.InfoMessage;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.model.PollRecord;
import io.pelvilin.equation.model.UpdateCanvasRequest;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PollCanvasTimerTest extends TestSupport.TwoPeers {

    static RecipientKey toB, toA;

    @BeforeAll
    static void setUp() {
        toB = a.recipientOf(b);
        toA = b.recipientOf(a);
    }

    /**
     * Waits for p's first message record event that matches the predicate and returns that record.
     */
    static MessageRecord message(TestSupport.Peer p, java.util.function.Predicate<MessageRecord> match) {
        return (MessageRecord) p.await("gotMessageRecord", e -> match.test((MessageRecord) e.arg(0))).arg(0);
    }

    @Test
    void pollIsCopiedAndVotesCounted() {
        // The true flag allows several choices, which b's copy must keep as multiple.
        PollRecord poll = a.eq.createPoll(toB, "Lunch?", List.of("soup", "salad"), true);
        assertEquals(poll, a.eq.getMessageByKey(poll.messageKey()).poll());
        PollRecord copy = message(b, m -> m.poll() != null && m.poll().question().equals("Lunch?")).poll();
        assertEquals(List.of("soup", "salad"), copy.options());
        assertTrue(copy.multiple());
        // b's copy is filed under b's own recipient key for a.
        assertEquals(toA, b.eq.getMessageByKey(copy.messageKey()).receiverKey());

        // b votes for options 0 and 1; b's copy records the vote at once, while a's copy is
        // awaited until its votes list is non-empty.
        b.eq.createPollVote(copy.key(), List.of(0, 1));
        assertEquals(List.of(0, 1), b.eq.getMessageByKey(copy.messageKey()).poll().votes().get(0).options());
        PollRecord counted = message(a, m -> m.poll() != null && m.poll().key().equals(poll.key()) && !m.poll().votes().isEmpty()).poll();
        assertEquals(List.of(0, 1), counted.votes().get(0).options());
        // The voter key on a's side resolves to b's ACI.
        assertEquals(b.eq.getAccount().getUser().aci(), a.eq.getUserService().getUserByUserKey(counted.votes().get(0).voterKey()).aci());
    }

    @Test
    void canvasVersionsReachTheOtherSide() {
        ChannelKey channel = a.eq.getChannelByRecipientKey(toB).key();
        CanvasDbRecord canvas = a.eq.createCanvas(channel);
        // A new canvas has no entry until its first update.
        assertNull(canvas.latestEntry());
        CanvasDbRecord v1 = a.eq.updateCanvas(new UpdateCanvasRequest(canvas.key(), "plan", "one", null));
        // The first update is version 1 and each later one adds one, as the history check below
        // shows with 1 and 2.
        assertEquals(1, v1.latestEntry().version());
        a.await("gotCanvasUpdate", e -> e.arg(0).equals(v1));
        // b's copy has its own key, so it is matched by identifier.
        b.await("gotCanvasUpdate", e -> ((CanvasDbRecord) e.arg(0)).identifier().equals(canvas.identifier()));
        a.eq.updateCanvas(new UpdateCanvasRequest(canvas.key(), "plan", "two", null));
        b.await("gotCanvasUpdate", e -> ((CanvasDbRecord) e.arg(0)).latestEntry().body().equals("two"));

        ChannelKey bChannel = b.eq.getChannelByRecipientKey(toA).key();
        // Both sides' histories are checked the same way, each through its own channel key.
        for (List<CanvasEntryDbRecord> history : List.of(a.eq.getCanvasHistory(channel, canvas.identifier()),
                b.eq.getCanvasHistory(bChannel, canvas.identifier()))) {
            assertEquals(List.of("one", "two"), history.stream().map(CanvasEntryDbRecord::body).toList());
            assertEquals(List.of(1, 2), history.stream().map(CanvasEntryDbRecord::version).toList());
        }
        assertEquals(List.of(canvas.key()), a.eq.getCanvasListByChannel(channel).stream().map(CanvasDbRecord::key).toList());
        // After deletion the key is gone, so updating it throws IllegalArgumentException.
        assertTrue(a.eq.deleteCanvas(canvas.key()));
        assertTrue(a.eq.getCanvasListByChannel(channel).isEmpty());
        assertThrows(IllegalArgumentException.class, () -> a.eq.updateCanvas(new UpdateCanvasRequest(canvas.key(), "", "", null)));
    }

    @Test
    void timedMessageDisappearsAfterRead() throws Exception {
        // The timer is set to 5 and then 2, so both sides must end at the later value.
        a.eq.sendExpireTimerMessage(toB, 5);
        b.await("gotRecipientExpirationUpdate", e -> e.arg(0).equals(toA) && e.arg(1).equals(5));
        MessageRecord info = a.eq.sendExpireTimerMessage(toB, 2);
        assertEquals(InfoMessage.Type.INFO_TIMER_ME, info.infoMessage().type());
        a.await("gotRecipientExpirationUpdate", e -> e.arg(0).equals(toB) && e.arg(1).equals(2));
        b.await("gotRecipientExpirationUpdate", e -> e.arg(0).equals(toA) && e.arg(1).equals(2));
        message(b, m -> m.infoMessage() != null && m.infoMessage().type() == InfoMessage.Type.INFO_TIMER_OTHER
                && m.infoMessage().args().contains("2"));
        assertEquals(2, b.eq.getChannelByRecipientKey(toA).recipient().expireMessages());
        // Both sides must hold the same timer version after the change.
        assertEquals(a.eq.getChannelByRecipientKey(toB).recipient().expireTimerVersion(), b.eq.getChannelByRecipientKey(toA).recipient().expireTimerVersion());

        b.eq.sendMessage(toA, new Message("soon gone"));
        MessageRecord got = message(a, m -> "soon gone".equals(m.body()));
        assertEquals(2, got.expiresIn());
        // After 2.5 seconds, past the 2 second timer, the unread message is still stored; it is
        // removed only once a marks it read.
        TestSupport.sleep(2500);
        assertNotNull(a.eq.getMessageByKey(got.key()));
        a.eq.clientRead(got.channelKey(), got.dateSent());
        // The removal is awaited with argument 2 false, then the row is checked gone from storage.
        a.await("gotMessageRemoved", e -> e.arg(1).equals(got.key()) && e.arg(2).equals(false));
        assertNull(a.eq.getSqliteStorageBean().getMessageData().findByKey(got.key()));

        // A timer of 0 turns expiry off, so the next message carries expiresIn 0.
        a.eq.sendExpireTimerMessage(toB, 0);
        b.await("gotRecipientExpirationUpdate", e -> e.arg(0).equals(toA) && e.arg(1).equals(0));
        b.eq.sendMessage(toA, new Message("stays"));
        assertEquals(0, message(a, m -> "stays".equals(m.body())).expiresIn());
    }
}
