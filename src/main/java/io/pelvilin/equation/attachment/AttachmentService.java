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
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

/**
 * Downloads received attachments in the background and answers their status; handles backfill responses.
 */
public class AttachmentService {

    private static final Logger LOG = Logger.getLogger(AttachmentService.class.getName());

    private final EquationManager equation;
    private final AttachmentData attachmentData;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "attachment-download");
        t.setDaemon(true);
        return t;
    });
    private final Map<AttachmentKey, LocalDownloadStatus> statuses = new ConcurrentHashMap<>();
    private final Map<MessageKey, Consumer<BackfillRequestUpdate>> backfillRequests = new ConcurrentHashMap<>();

    public AttachmentService(EquationManager equation, AttachmentData attachmentData) {
        this.equation = equation;
        this.attachmentData = attachmentData;
    }

    public AttachmentRecord getAttachmentRecord(AttachmentKey key) {
        return attachmentData.findByKey(key);
    }

    public LocalDownloadStatus getAttachmentStatus(AttachmentKey key) {
        AttachmentRecord record = attachmentData.findByKey(key);
        if (record == null) {
            return null;
        }
        LocalDownloadStatus status = statuses.get(key);
        if (status == LocalDownloadStatus.DOWNLOADING || status == LocalDownloadStatus.PENDING) {
            return status;
        }
        try (var is = AttachmentUtil.getInputStream(record)) {
            return is != null ? LocalDownloadStatus.DOWNLOADED : status == null ? LocalDownloadStatus.PENDING : status;
        } catch (java.io.IOException ex) {
            return LocalDownloadStatus.FAILED;
        }
    }

    /** Schedules the download of every attachment that has no local file yet. */
    public void startDownloading() throws SQLException {
        List<AttachmentRecord> all = attachmentData.findAll();
        int count = 0;
        for (AttachmentRecord record : all) {
            if (getAttachmentStatus(record.key()) != LocalDownloadStatus.DOWNLOADED && record.pointer().hasCdnKey()) {
                download(record);
                count++;
            }
        }
        LOG.info("Scheduled " + count + " attachment downloads");
    }

    /** Downloads, verifies and decrypts the attachment in the background; fails when a check fails. */
    public CompletableFuture<Void> download(AttachmentRecord record) {
        AttachmentKey key = record.key();
        LocalDownloadStatus previous = statuses.put(key, LocalDownloadStatus.PENDING);
        if (previous == LocalDownloadStatus.DOWNLOADING || previous == LocalDownloadStatus.PENDING) {
            statuses.put(key, previous);
            return CompletableFuture.completedFuture(null);
        }
        return CompletableFuture.runAsync(() -> {
            statuses.put(key, LocalDownloadStatus.DOWNLOADING);
            try {
                SignalServiceAttachmentPointer pointer = AttachmentPointerUtil.createSignalAttachmentPointer(record.pointer());
                AttachmentUtil.download(pointer, Path.of(record.location()), equation.getSignalBridge().getNetworkAPI());
                statuses.put(key, LocalDownloadStatus.DOWNLOADED);
                LOG.info("Downloaded attachment " + key);
            } catch (Exception ex) {
                statuses.put(key, LocalDownloadStatus.FAILED);
                LOG.log(Level.WARNING, "Download of attachment " + key + " failed", ex);
                throw new CompletionException(ex);
            }
        }, executor);
    }

    public void registerBackfillRequest(MessageKey messageKey, Consumer<BackfillRequestUpdate> consumer) {
        backfillRequests.put(messageKey, consumer);
    }

    /** Stores the re-uploaded pointers of the message that was asked for, downloads them and tells the requester. */
    public void processBackfillResponse(SignalServiceProtos.SyncMessage.AttachmentBackfillResponse response) {
        long sent = response.getTargetMessage().getSentTimestamp();
        for (Map.Entry<MessageKey, Consumer<BackfillRequestUpdate>> entry : backfillRequests.entrySet()) {
            MessageDbRecord message = equation.getSqliteStorageBean().getMessageData().findByKey(entry.getKey());
            if (message != null && message.dateSent() == sent) {
                backfillRequests.remove(entry.getKey());
                applyBackfill(entry.getKey(), entry.getValue(), response.getAttachmentsList());
                return;
            }
        }
        LOG.info("Backfill response for a message we did not ask for, sent at " + sent);
    }

    private void applyBackfill(MessageKey messageKey, Consumer<BackfillRequestUpdate> consumer,
            List<SignalServiceProtos.AttachmentPointer> pointers) {
        List<AttachmentRecord> old = attachmentData.findByMessageKey(messageKey);
        for (int i = 0; i < Math.min(old.size(), pointers.size()); i++) {
            AttachmentKey key = old.get(i).key();
            String location = old.get(i).location() != null ? old.get(i).location()
                    : equation.SIGNAL_FX_ATTACHMENT_DIR.resolve("backfill").resolve("att" + key.serialize()).toString();
            attachmentData.updateAttachment(key, pointers.get(i), location);
            statuses.remove(key);
            download(attachmentData.findByKey(key)).whenComplete((v, ex) -> consumer.accept(new BackfillRequestUpdate(key, key,
                    ex == null ? BackfillRequestUpdate.Status.DOWNLOADED : BackfillRequestUpdate.Status.FAILED)));
        }
    }
}
