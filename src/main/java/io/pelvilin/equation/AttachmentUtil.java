package io.pelvilin.equation;

import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.equation.attachment.SignalServiceAttachmentPointer;
import io.pelvilin.equation.attachment.SignalServiceAttachmentStream;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.net.NetworkAPI;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Attachment files: encryption for upload (AES-256-CBC + HMAC-SHA256, blob = IV ‖ ciphertext ‖ mac, digest = SHA-256
 * of the blob), verified download and decryption, and where the plaintext lives on disk.
 */
public final class AttachmentUtil {

    private static final Logger LOG = Logger.getLogger(AttachmentUtil.class.getName());
    static final String DOWNLOADING = ".downloading";
    private static final SecureRandom RANDOM = new SecureRandom();

    private AttachmentUtil() {
    }

    /** The local attachment a received pointer will be downloaded to. */
    public static Attachment createAttachmentFromPointer(SignalServiceAttachmentPointer pointer, Path destinationDir) {
        return new Attachment(destinationDir.resolve("att" + UUID.randomUUID()), pointer.getContentType(), pointer.getFileName());
    }

    public static SignalServiceAttachmentStream createAttachmentStream(Attachment attachment, NetworkAPI networkAPI) throws IOException {
        Path path = attachment.getPath();
        String contentType = attachment.getContentType() != null ? attachment.getContentType() : Files.probeContentType(path);
        return new SignalServiceAttachmentStream(Files.newInputStream(path), contentType == null ? "application/octet-stream" : contentType,
                Files.size(path), attachment.getFileName());
    }

    /** Encrypts the stream with a fresh key, uploads the blob and returns the pointer to it. */
    public static SignalServiceAttachmentPointer uploadAttachment(SignalServiceAttachmentStream stream, NetworkAPI networkAPI) throws IOException {
        byte[] plain;
        try (InputStream is = stream.getInputStream()) {
            plain = is.readAllBytes();
        }
        byte[] key = new byte[64];
        RANDOM.nextBytes(key);
        byte[] blob = encrypt(plain, key);
        NetworkAPI.AttachmentUpload upload = networkAPI.uploadAttachment(blob);
        LOG.info("Uploaded attachment of " + plain.length + " bytes to cdn " + upload.cdnNumber());
        return new SignalServiceAttachmentPointer(upload.cdnNumber(), upload.cdnKey(), stream.getContentType(), key, sha256(blob),
                plain.length, stream.getFileName(), System.currentTimeMillis());
    }

    /** Removes the partial downloads an earlier run left behind. */
    public static void deleteDownloadingFiles(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                deleteDownloadingFiles(f);
            } else if (f.getName().endsWith(DOWNLOADING) && !f.delete()) {
                LOG.warning("Could not delete " + f);
            }
        }
    }

    /** The plaintext of a stored attachment, or null when it is not on this device (yet). */
    public static InputStream getInputStream(AttachmentRecord record) throws IOException {
        Path file = localFile(record);
        return file == null ? null : Files.newInputStream(file);
    }

    public static InputStream getAvailableInputStream(InputStream is) throws IOException, TimeoutException {
        if (is == null) {
            throw new IOException("Attachment not available");
        }
        return is;
    }

    /** Downloads the device-transfer archive at the given URL to the given file. */
    public static void storeAttachmentBackup(String url, Path path) throws IOException {
        try {
            HttpResponse<Path> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).GET().build(),
                    HttpResponse.BodyHandlers.ofFile(path));
            if (response.statusCode() / 100 != 2) {
                throw new IOException("Downloading " + url + " answered " + response.statusCode());
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException(ex);
        }
    }

    /** Schedules the background download of a received attachment. */
    public static void storeAttachmentFromRecord(AttachmentRecord record, EquationManager equation) throws IOException {
        Files.createDirectories(Path.of(record.location()).getParent());
        equation.getAttachmentService().download(record);
    }

    /**
     * The file holding the plaintext: the downloaded file at the record's location, or the sender's own copy
     * (location + ".enc", as SignalBridge keeps it).
     */
    static Path localFile(AttachmentRecord record) {
        if (record == null || record.location() == null) {
            return null;
        }
        Path p = Path.of(record.location());
        if (Files.isRegularFile(p)) {
            return p;
        }
        Path own = Path.of(record.location() + ".enc");
        return Files.isRegularFile(own) ? own : null;
    }

    /** Downloads, verifies and decrypts a blob to destination; nothing is stored if a check fails. */
    public static void download(SignalServiceAttachmentPointer pointer, Path destination, NetworkAPI networkAPI) throws IOException {
        Files.createDirectories(destination.getParent());
        Path tmp = destination.resolveSibling(destination.getFileName() + DOWNLOADING);
        try {
            networkAPI.downloadAttachment(pointer.getCdnNumber(), pointer.getCdnKey(), tmp.toFile());
            byte[] plain = decrypt(Files.readAllBytes(tmp), pointer.getKey(), pointer.getDigest());
            Files.write(tmp, plain);
            Files.move(tmp, destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    static byte[] encrypt(byte[] plain, byte[] key) {
        try {
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 32, "AES"), new IvParameterSpec(iv));
            byte[] ct = cipher.doFinal(plain);
            byte[] blob = new byte[16 + ct.length + 32];
            System.arraycopy(iv, 0, blob, 0, 16);
            System.arraycopy(ct, 0, blob, 16, ct.length);
            System.arraycopy(mac(key, blob, 16 + ct.length), 0, blob, 16 + ct.length, 32);
            return blob;
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    static byte[] decrypt(byte[] blob, byte[] key, byte[] digest) throws IOException {
        if (blob.length < 16 + 16 + 32 || key == null || key.length != 64) {
            throw new IOException("Attachment blob or key has a wrong size");
        }
        if (digest != null && !MessageDigest.isEqual(digest, sha256(blob))) {
            throw new IOException("Attachment digest mismatch");
        }
        int macStart = blob.length - 32;
        if (!MessageDigest.isEqual(mac(key, blob, macStart), Arrays.copyOfRange(blob, macStart, blob.length))) {
            throw new IOException("Attachment MAC mismatch");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 32, "AES"), new IvParameterSpec(blob, 0, 16));
            return cipher.doFinal(blob, 16, macStart - 16);
        } catch (GeneralSecurityException ex) {
            throw new IOException("Attachment could not be decrypted", ex);
        }
    }

    private static byte[] mac(byte[] key, byte[] data, int length) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, 32, 32, "HmacSHA256"));
            mac.update(data, 0, length);
            return mac.doFinal();
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
