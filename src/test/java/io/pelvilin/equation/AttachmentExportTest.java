/*
 * Attachment tests share two registered peers and one 5000-byte random file. They send it with a
 * message and compare the bytes both sides download, read it back through the local media server,
 * and check that an altered key or digest makes download fail without leaving a file. They also
 * refill a deleted attachment through a backfill response and export a conversation in every
 * export type. The helpers upload, send, downloaded and get are reused across tests, while peers d
 * and e are created and closed inside their own tests.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.attachment.AttachmentKey;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.equation.TestSupport.Peer;
import io.pelvilin.equation.attachment.BackfillRequestUpdate;
import io.pelvilin.equation.attachment.SignalServiceAttachmentPointer;
import io.pelvilin.equation.export.ExportOptions;
import io.pelvilin.equation.export.ExportService.Status;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import com.google.protobuf.ByteString;
import java.io.*;
import java.net.*;
import java.net.http.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.whispersystems.signalservice.internal.SignalServiceProtos.AddressableMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage.AttachmentBackfillResponse;

import static io.pelvilin.equation.model.Attachment.LocalDownloadStatus.*;
import static org.junit.jupiter.api.Assertions.*;

class AttachmentExportTest {

    static Peer a, c;
    static RecipientKey toC;
    /**
     * Filled with random bytes once in setUp; every check compares downloaded or exported bytes
     * against this array.
     */
    static byte[] data = new byte[5000];
    static Path file;

    @BeforeAll
    static void setUp() throws Exception {
        a = TestSupport.register();
        c = TestSupport.register();
        toC = a.recipientOf(c);
        new Random().nextBytes(data);
        file = Files.write(Files.createTempFile("pic", ".bin"), data);
    }

    @AfterAll
    static void tearDown() {
        a.close();
        c.close();
    }

    static SignalServiceAttachmentPointer upload() throws Exception {
        var api = a.eq.getSignalBridge().getNetworkAPI();
        // Uploads the file directly through a's network API, with no message, giving a pointer the
        // tests can alter or put into a backfill response.
        return AttachmentUtil.uploadAttachment(AttachmentUtil.createAttachmentStream(new Attachment(file, null, null), api), api);
    }

    static MessageRecord send(Peer from, RecipientKey to, Peer receiver, String body) throws Exception {
        // The content type and the name pic.png set here are what the export test later finds
        // under attachments/pic.png.
        from.eq.sendMessage(to, new Message(body), System.currentTimeMillis(), List.of(new Attachment(file, "image/png", "pic.png")));
        return (MessageRecord) receiver.await("gotMessageRecord", e -> body.equals(((MessageRecord) e.arg(0)).body())).arg(0);
    }

    static AttachmentKey downloaded(Peer p, MessageRecord m) throws Exception {
        AttachmentKey k = p.eq.getAttachmentsByMessageKey(m.key()).get(0).key();
        // Polls every 100 ms and fails after 100 tries, so a download has about 10 seconds before
        // its bytes are compared.
        for (int i = 0; p.eq.getAttachmentStatus(k) != DOWNLOADED; i++) {
            assertTrue(i < 100);
            TestSupport.sleep(100);
        }
        assertArrayEquals(data, p.eq.getAttachmentInputStream(k).get(10, TimeUnit.SECONDS).readAllBytes());
        return k;
    }

    static HttpResponse<byte[]> get(Peer p, AttachmentKey k) throws Exception {
        // The URL is the configured localMediaServerUrl, then /attachment/, then the serialized
        // key; the body is read as raw bytes.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                p.eq.getConfiguration().get("localMediaServerUrl") + "/attachment/" + k.serialize())).build(),
                HttpResponse.BodyHandlers.ofByteArray());
    }

    @Test
    void sendReceiveAndDownload() throws Exception {
        MessageRecord got = send(a, toC, c, "with file");
        assertEquals(1, c.eq.getAttachmentsByMessageKey(got.key()).size());
        AttachmentKey k = downloaded(c, got);
        var sent = a.eq.getMessagesForRecipientKey(toC);
        // The last entry in a's list for c is the message just sent, so the sender's own copy must
        // download as well.
        downloaded(a, sent.get(sent.size() - 1));
        HttpResponse<byte[]> r = get(c, k);
        assertEquals(200, r.statusCode());
        assertArrayEquals(data, r.body());
        // A newly created key matches no stored attachment, so the server answers 404.
        assertEquals(404, get(c, new AttachmentKey()).statusCode());
    }

    @Test
    void mediaServerStopsAtShutdown() throws Exception {
        Peer d = TestSupport.register();
        send(d, d.recipientOf(c), c, "from d");
        AttachmentKey k = d.eq.getAttachmentsByMessageKey(d.eq.getMessagesForRecipientKey(d.recipientOf(c)).get(0).key()).get(0).key();
        assertEquals(200, get(d, k).statusCode());
        d.close();
        // After close, the same request that returned 200 now throws IOException.
        assertThrows(IOException.class, () -> get(d, k));
    }

    @Test
    void corruptedBlobRejected() throws Exception {
        var api = a.eq.getSignalBridge().getNetworkAPI();
        var p = upload().proto();
        Path dest = a.root.resolve("x");
        byte[] bad = p.getKey().toByteArray();
        // Flips the lowest bit of byte 40 in a copy of the key, so pointer p stays intact for the
        // final download.
        bad[40] ^= 1;
        // Two broken pointers: one keeps the key but gets the first 32 bytes of the altered key as
        // digest, the other has no digest and carries the altered key; each must throw and leave
        // no file at dest.
        for (var b : List.of(p.toBuilder().setDigest(ByteString.copyFrom(bad, 0, 32)), p.toBuilder().clearDigest().setKey(ByteString.copyFrom(bad)))) {
            assertThrows(IOException.class, () -> AttachmentUtil.download(b.build(), dest, api));
            assertFalse(Files.exists(dest));
        }
        // The unchanged pointer then downloads to the same dest, showing the blob itself is
        // intact.
        AttachmentUtil.download(p, dest, api);
        assertArrayEquals(data, Files.readAllBytes(dest));
    }

    @Test
    void backfill() throws Exception {
        MessageRecord got = send(a, toC, c, "backfill me");
        AttachmentKey k = downloaded(c, got);
        // Deleting the stored file puts the attachment back to PENDING, the state a backfill
        // starts from.
        Files.delete(Path.of(c.eq.getAttachmentsByMessageKey(got.key()).get(0).location()));
        assertEquals(PENDING, c.eq.getAttachmentStatus(k));
        CompletableFuture<BackfillRequestUpdate> update = new CompletableFuture<>();
        c.eq.requestBackfill(got.key(), update::complete);
        // Gives the backfill request a second to go out before a response is handed to the
        // attachment service directly.
        TestSupport.sleep(1000);
        // The response is matched to the message by its sent timestamp and carries a fresh upload
        // of the same file, so the re-download yields exactly data.
        c.eq.getAttachmentService().processBackfillResponse(AttachmentBackfillResponse.newBuilder()
                .setTargetMessage(AddressableMessage.newBuilder().setSentTimestamp(got.dateSent()))
                .addAttachments(upload().toAttachmentPointerBuilder()).build());
        assertEquals(BackfillRequestUpdate.Status.DOWNLOADED, update.get(10, TimeUnit.SECONDS).getStatus());
        downloaded(c, got);
    }

    static String read(Path dir, String f) throws IOException {
        return Files.readString(dir.resolve(f));
    }

    @Test
    void exportConversation() throws Exception {
        Peer e = TestSupport.register();
        RecipientKey toA = e.recipientOf(a);
        send(e, toA, a, "first");
        // A mention of e's own ACI covers range 0..1, the body's first character; the HTML and
        // JSON checks expect it rendered as e's number followed by " look", with "first" as the
        // quote.
        e.eq.sendMessage(toA, new Message("\uFFFC look").quotedMessageKey(e.eq.getMessagesForRecipientKey(toA).get(0).key())
                .bodyRanges(List.of(BodyRange.fromMentionAci(e.eq.getSqliteStorageBean().account().getAci().getRawUUID().toString(), 0, 1))));
        // A hundred more messages, m0 to m99, push the HTML export onto a second page: 0.html
        // links to 1.html as next, and 1.html holds m99.
        for (int i = 0; i < 100; i++) {
            e.eq.sendMessage(toA, new Message("m" + i));
        }
        a.await("gotMessageRecord", m -> "m99".equals(((MessageRecord) m.arg(0)).body()));
        // Index 0 in e's list is the "first" message, so the reaction shows in the export as the
        // emoji followed by e's number.
        e.eq.sendReaction("\uD83D\uDC4D", e.eq.getMessagesForRecipientKey(toA).get(0).key(), false);
        Path dir = Files.createTempDirectory("exp");
        for (var t : ExportOptions.ExportType.values()) {
            // Each export type writes under a path named after it: TEXT as one file, HTML as
            // numbered pages, JSON as messages.json, with HTML and JSON also copying attachments.
            assertEquals(Status.DONE, e.eq.exportConversation(toA, new ExportOptions(t), dir.resolve(t.name()).toFile()).get());
        }
        String n = e.number, text = read(dir, "TEXT"), html = read(dir, "HTML/0.html"), json = read(dir, "JSON/messages.json");
        assertTrue(text.contains("] " + n + ": first") && text.contains(n + ": m99"));
        for (String s : List.of("<span class=\"sender\">" + n, "\"quote\">first</div>", "\"reply\">" + n + " look", "\uD83D\uDC4D (" + n + ")", "1.html\">next")) {
            assertTrue(html.contains(s), s);
        }
        assertTrue(read(dir, "HTML/1.html").contains("m99"));
        for (String s : List.of("\"authorName\" : \"" + n, "\"quote\" : \"first\"", "\"body\" : \"" + n + " look", "\"emoji\" : \"\uD83D\uDC4D\"")) {
            assertTrue(json.contains(s), s);
        }
        assertArrayEquals(data, Files.readAllBytes(dir.resolve("HTML/attachments/pic.png")));
        assertArrayEquals(data, Files.readAllBytes(dir.resolve("JSON/attachments/pic.png")));
        // A path under /proc cannot be created, so the export completes with FAILED rather than
        // throwing.
        assertEquals(Status.FAILED, e.eq.exportConversation(toA, new ExportOptions(ExportOptions.ExportType.TEXT), new File("/proc/x/y")).get());
        // A directory named messages.json sits where the JSON export would write its file, so that
        // export ends FAILED too.
        Path blocked = Files.createDirectories(dir.resolve("blocked/messages.json")).getParent();
        assertEquals(Status.FAILED, e.eq.exportConversation(toA, new ExportOptions(ExportOptions.ExportType.JSON), blocked.toFile()).get());
        e.close();
    }
}
