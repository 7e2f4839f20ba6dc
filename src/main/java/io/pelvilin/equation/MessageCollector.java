/*
 * A daemon thread repeatedly deletes expired disappearing messages and tells the client about each
 * removal. It then waits on this object's monitor for the time until the next expiry, capped at
 * one minute, or until trigger() wakes it. shutdown() interrupts the wait, which ends the thread.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.StoryType;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.MessageRecord;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

// Removes a disappearing message expiresIn seconds after expireStarted; sleeps until the next expiry or a trigger.
public class MessageCollector {

    private static final Logger LOG = Logger.getLogger(MessageCollector.class.getName());

    private final MessagingClient client;
    private final MessageData messageData;
    private final StoryService storyService;
    private final Thread thread = new Thread(this::run, "MessageCollector");
    /**
     * Guarded by this object's monitor. run holds that monitor except while inside wait(), so
     * trigger() blocks during a collection pass and then wakes the wait. The flag makes the loop
     * skip the wait when a trigger is already pending.
     */
    private boolean triggered;

    public MessageCollector(MessagingClient client, MessageData messageData, StoryService storyService,
            Function<MessageDbRecord, MessageRecord> toMessageRecord) {
        this.client = client;
        this.messageData = messageData;
        this.storyService = storyService;
        thread.setDaemon(true);
    }

    public void start() {
        thread.start();
    }

    public synchronized void trigger() {
        triggered = true;
        notifyAll();
    }

    public void shutdown() {
        thread.interrupt();
    }

    private synchronized void run() {
        while (true) {
            // Used when collect throws, so a failing pass retries after one minute.
            long wait = 60000;
            try {
                wait = collect();
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Collecting failed", ex);
            }
            try {
                if (!triggered) {
                    // wait is at least 1 ms, because collect returns either a positive remainder
                    // or 60000. It never calls wait(0), which would block until notified.
                    wait(wait);
                }
            } catch (InterruptedException ex) {
                // Only an interrupt ends the loop. An interrupt that arrives during collect makes
                // the next wait() throw at once.
                return;
            }
            triggered = false;
        }
    }

    // Removes what has expired; returns the time until the next message expires.
    private long collect() {
        long now = System.currentTimeMillis();
        for (MessageDbRecord r : messageData.getExpiring()) {
            // For example, with expireStarted 1000000 ms, expiresIn 30 s and now 1020000 ms, left
            // is 10000 and the thread sleeps 10 s. The pass stops at the first record not yet due.
            long left = r.expireStarted() + r.expiresIn() * 1000L - now;
            if (left > 0) {
                return Math.min(60000, left);
            }
            // Story records are handed to StoryService instead of being deleted here; the client
            // is notified in both cases.
            if (r.storyType() != StoryType.NONE) {
                storyService.deleteStoryContents(r);
            } else {
                messageData.delete(r.key());
            }
            client.gotMessageRemoved(r.receiverKey(), r.key(), false);
        }
        return 60000;
    }
}
