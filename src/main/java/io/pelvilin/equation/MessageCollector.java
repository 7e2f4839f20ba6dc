package io.pelvilin.equation;

import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.StoryType;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.MessageRecord;

import java.util.List;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Removes disappearing messages when their timer runs out. The timer of a message runs from expireStarted for
 * expiresIn seconds. The collector sleeps until the next message expires or until it is triggered.
 */
public class MessageCollector {

    private static final Logger LOG = Logger.getLogger(MessageCollector.class.getName());
    private static final long MAX_WAIT = 60_000;

    private final MessagingClient client;
    private final MessageData messageData;
    private final StoryService storyService;
    private final Object monitor = new Object();
    private boolean triggered;
    private volatile boolean running;
    private Thread thread;

    /** toMessageRecord is not needed: the client hears removals by key. */
    public MessageCollector(MessagingClient client, MessageData messageData, StoryService storyService,
            Function<MessageDbRecord, MessageRecord> toMessageRecord) {
        this.client = client;
        this.messageData = messageData;
        this.storyService = storyService;
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        thread = new Thread(this::run, "MessageCollector");
        thread.setDaemon(true);
        thread.start();
    }

    public void trigger() {
        synchronized (monitor) {
            triggered = true;
            monitor.notifyAll();
        }
    }

    public synchronized void shutdown() {
        running = false;
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    private void run() {
        while (running) {
            long wait = MAX_WAIT;
            try {
                wait = collect();
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "Error removing expired messages", ex);
            }
            synchronized (monitor) {
                try {
                    if (!triggered && wait > 0) {
                        monitor.wait(wait);
                    }
                } catch (InterruptedException ex) {
                    return;
                }
                triggered = false;
            }
        }
    }

    /**
     * Removes what has expired and returns the time until the next message expires.
     */
    long collect() {
        long now = System.currentTimeMillis();
        List<MessageDbRecord> expiring = messageData.getExpiring();
        for (MessageDbRecord record : expiring) {
            long expiresAt = record.expireStarted() + record.expiresIn() * 1000L;
            if (expiresAt > now) {
                return Math.min(MAX_WAIT, expiresAt - now);
            }
            LOG.info("Message " + record.key() + " expired");
            if (record.storyType() != StoryType.NONE) {
                storyService.deleteStoryContents(record);
            } else {
                messageData.delete(record.key());
            }
            if (client != null) {
                client.gotMessageRemoved(record.receiverKey(), record.key(), false);
            }
        }
        return MAX_WAIT;
    }
}
