/*
 * Downloads the files of received attachments on one background thread and reports their state. It
 * also applies backfill responses that bring new pointers for a message's attachments. Download
 * progress lives in an in-memory map keyed by attachment, and getAttachmentStatus combines it with
 * the stored record and the presence of a local file. download() claims a key in that map before
 * it queues work, so a second call for the same attachment does not start a second transfer.
 * processBackfillResponse pairs a response with a request registered earlier by message key,
 * rewrites the stored pointers, and then reuses download().
 */
package io.pelvilin.equation.attachment;

import io.pelvilin.clientdata.attachment.AttachmentData;
import io.pelvilin.clientdata.attachment.AttachmentKey;
import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.equation.AttachmentUtil;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.model.Attachment.LocalDownloadStatus;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.logging.Logger;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

import static io.pelvilin.equation.model.Attachment.LocalDownloadStatus.DOWNLOADED;
import static io.pelvilin.equation.model.Attachment.LocalDownloadStatus.DOWNLOADING;
import static io.pelvilin.equation.model.Attachment.LocalDownloadStatus.FAILED;
import static io.pelvilin.equation.model.Attachment.LocalDownloadStatus.PENDING;

// Downloads received attachments in the background, answers their status, applies backfill responses.
public class AttachmentService {

    private static final Logger LOG = Logger.getLogger(AttachmentService.class.getName());

    private final EquationManager equation;
    /**
     * Source of attachment records. Both status checks and downloads re-read it, so they see
     * pointers written by processBackfillResponse.
     */
    private final AttachmentData attachmentData;
    /**
     * One daemon worker runs downloads one after another in submission order and does not keep the
     * JVM alive at exit.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "attachment-download");
        t.setDaemon(true);
        return t;
    });
    /**
     * In-memory only, so it is empty after a restart. A key with no entry has its state inferred
     * from the stored record and the local file.
     */
    private final Map<AttachmentKey, LocalDownloadStatus> statuses = new ConcurrentHashMap<>();
    /**
     * Holds at most one consumer per message; registering again for the same message replaces the
     * earlier consumer.
     */
    private final Map<MessageKey, Consumer<BackfillRequestUpdate>> backfillRequests = new ConcurrentHashMap<>();

    public AttachmentService(EquationManager equation, AttachmentData attachmentData) {
        this.equation = equation;
        this.attachmentData = attachmentData;
    }

    /**
     * Null means no stored record. A PENDING or DOWNLOADING entry wins. Otherwise a local file
     * gives DOWNLOADED, even after an earlier FAILED. Otherwise a recorded FAILED is kept, and
     * anything else is PENDING. For example, after a restart the map is empty, so an existing file
     * reads DOWNLOADED and a missing one PENDING.
     */
    public LocalDownloadStatus getAttachmentStatus(AttachmentKey key) {
        AttachmentRecord record = attachmentData.findByKey(key);
        LocalDownloadStatus s = statuses.get(key);
        return record == null ? null : s == PENDING || s == DOWNLOADING ? s
                : AttachmentUtil.localFile(record) != null ? DOWNLOADED : s == FAILED ? s : PENDING;
    }

    /**
     * Queues every record that is still PENDING and has a CDN key, then returns without waiting.
     * The returned futures are dropped, so failures show only in the log and in the FAILED status.
     */
    public void startDownloading() throws SQLException {
        for (AttachmentRecord record : attachmentData.findAll()) {
            if (getAttachmentStatus(record.key()) == PENDING && record.pointer().hasCdnKey()) {
                download(record);
            }
        }
    }

    public CompletableFuture<Void> download(AttachmentRecord record) {
        AttachmentKey key = record.key();
        // Writing PENDING first claims the key atomically; the previous value tells whether a
        // download was already queued or running.
        LocalDownloadStatus previous = statuses.put(key, PENDING);
        // For a duplicate, the earlier state is put back and the returned future completes at
        // once, not when the real transfer ends. A FAILED or DOWNLOADED key falls through and is
        // downloaded again.
        if (previous == DOWNLOADING || previous == PENDING) {
            statuses.put(key, previous);
            return CompletableFuture.completedFuture(null);
        }
        return CompletableFuture.runAsync(() -> {
            // Set only once the single worker reaches this task, so PENDING here means queued
            // behind other downloads.
            statuses.put(key, DOWNLOADING);
            try {
                AttachmentUtil.download(record.pointer(), Path.of(record.location()), equation.getSignalBridge().getNetworkAPI());
                statuses.put(key, DOWNLOADED);
            } catch (Exception ex) {
                statuses.put(key, FAILED);
                LOG.warning("Download of " + key + " failed: " + ex);
                // Makes the returned future complete exceptionally, which processBackfillResponse
                // turns into a FAILED update.
                throw new IllegalStateException(ex);
            }
        }, executor);
    }

    public void registerBackfillRequest(MessageKey messageKey, Consumer<BackfillRequestUpdate> consumer) {
        // Must be called before the matching response arrives, because responses with no
        // registered request are ignored.
        backfillRequests.put(messageKey, consumer);
    }

    // Stores the re-uploaded pointers of the message asked for, downloads them and tells the requester.
    public void processBackfillResponse(SignalServiceProtos.SyncMessage.AttachmentBackfillResponse response) {
        // Requests are matched to the response only by the sent timestamp of the stored message.
        long sent = response.getTargetMessage().getSentTimestamp();
        backfillRequests.forEach((messageKey, consumer) -> {
            MessageDbRecord message = equation.getSqliteStorageBean().getMessageData().findByKey(messageKey);
            // remove() returning null means another thread already took this request, so each
            // request is answered at most once. Requests whose message has a different timestamp
            // stay registered.
            if (message == null || message.dateSent() != sent || backfillRequests.remove(messageKey) == null) {
                return;
            }
            List<AttachmentRecord> old = attachmentData.findByMessageKey(messageKey);
            List<SignalServiceProtos.AttachmentPointer> pointers = response.getAttachmentsList();
            // Pairs by position: the i-th stored attachment gets the i-th new pointer, and extra
            // entries on either side are ignored. With 3 stored attachments and 2 pointers, only
            // the first two are updated.
            for (int i = 0; i < Math.min(old.size(), pointers.size()); i++) {
                AttachmentKey key = old.get(i).key();
                // Keeps the old location, so the new download writes to the same local path.
                attachmentData.updateAttachment(key, pointers.get(i), old.get(i).location());
                // Clearing the entry keeps download() from treating a leftover PENDING or
                // DOWNLOADING as a transfer already in progress.
                statuses.remove(key);
                // The record is read again so the download uses the new pointer. The key is
                // updated in place, so the old and new keys in the update are the same, and the
                // consumer gets one DOWNLOADED or FAILED update per paired attachment.
                download(attachmentData.findByKey(key)).whenComplete((v, ex) -> consumer.accept(new BackfillRequestUpdate(key, key,
                        ex == null ? BackfillRequestUpdate.Status.DOWNLOADED : BackfillRequestUpdate.Status.FAILED)));
            }
        });
    }
}
