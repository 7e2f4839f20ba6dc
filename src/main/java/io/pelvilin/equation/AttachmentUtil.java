/*
 * Encrypts, uploads, downloads and decrypts attachment blobs, and finds their local plaintext
 * files. An upload reads the whole stream, encrypts it with a fresh random 64-byte key, and
 * returns a pointer carrying the CDN location, key, blob digest and plaintext size. A download
 * fetches into a .downloading temp file, checks digest and MAC, and moves the plaintext into
 * place. Both paths rely on the encrypt/decrypt pair, whose cipher and mac helpers split the key
 * into its AES half and its MAC half.
 */
package io.pelvilin.equation;

import com.google.protobuf.ByteString;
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
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

// Attachment blobs are IV | AES-256-CBC ciphertext | HMAC-SHA256, with key = aes key | mac key; digest = SHA-256 of the blob.
public final class AttachmentUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static Attachment createAttachmentFromPointer(SignalServiceAttachmentPointer pointer, Path destinationDir) {
        var p = pointer.proto();
        // Nothing is fetched here. The path is only a fresh random name under destinationDir,
        // paired with the pointer's content type and file name.
        return new Attachment(destinationDir.resolve("att" + UUID.randomUUID()), p.getContentType(), p.getFileName());
    }

    public static SignalServiceAttachmentStream createAttachmentStream(Attachment attachment, NetworkAPI networkAPI) throws IOException {
        Path path = attachment.path();
        // A missing content type falls back to probing the file, and then to
        // application/octet-stream.
        String type = attachment.contentType() != null ? attachment.contentType() : Files.probeContentType(path);
        return new SignalServiceAttachmentStream(Files.newInputStream(path), type == null ? "application/octet-stream" : type,
                attachment.fileName());
    }

    public static SignalServiceAttachmentPointer uploadAttachment(SignalServiceAttachmentStream stream, NetworkAPI networkAPI) throws IOException {
        byte[] plain;
        try (InputStream is = stream.in()) {
            // Reads the whole plaintext into memory; setSize below records its length, not the
            // blob's.
            plain = is.readAllBytes();
        }
        // 64 random bytes: the first 32 become the AES key and the last 32 the HMAC key (see
        // cipher and mac).
        byte[] key = new byte[64];
        RANDOM.nextBytes(key);
        byte[] blob = encrypt(plain, key);
        NetworkAPI.AttachmentUpload upload = networkAPI.uploadAttachment(blob);
        // The digest covers the encrypted blob as uploaded, which download checks before
        // decrypting.
        var b = SignalServiceProtos.AttachmentPointer.newBuilder().setCdnNumber(upload.cdnNumber()).setCdnKey(upload.cdnKey())
                .setKey(ByteString.copyFrom(key)).setDigest(ByteString.copyFrom(sha256(blob))).setSize(plain.length)
                .setUploadTimestamp(System.currentTimeMillis()).setContentType(stream.contentType());
        if (stream.fileName() != null) {
            b.setFileName(stream.fileName());
        }
        return new SignalServiceAttachmentPointer(b.build());
    }

    public static void deleteDownloadingFiles(File dir) throws IOException {
        try (var files = Files.walk(dir.toPath())) {
            // Walks subdirectories too. Matching paths are collected with toList before any is
            // deleted, and the try block closes the walk stream.
            for (Path p : files.filter(f -> f.toString().endsWith(".downloading")).toList()) {
                Files.deleteIfExists(p);
            }
        }
    }

    public static InputStream getInputStream(AttachmentRecord record) throws IOException {
        Path file = localFile(record);
        return file == null ? null : Files.newInputStream(file);
    }

    public static InputStream getAvailableInputStream(InputStream is) throws IOException, TimeoutException {
        // Turns the null that getInputStream returns when no local file exists into an
        // IOException.
        if (is == null) {
            throw new IOException("Attachment not available");
        }
        return is;
    }

    public static void storeAttachmentBackup(String url, Path path) throws IOException {
        try {
            int code = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                    HttpResponse.BodyHandlers.ofFile(path)).statusCode();
            // Only status 200 counts as success; any other status raises IOException, and an
            // interrupt is rethrown as IOException.
            if (code != 200) {
                throw new IOException(url + " answered " + code);
            }
        } catch (InterruptedException ex) {
            throw new IOException(ex);
        }
    }

    public static void storeAttachmentFromRecord(AttachmentRecord record, EquationManager equation) throws IOException {
        equation.getAttachmentService().download(record);
    }

    // The plaintext: the downloaded file, or the sender's own copy at location + ".enc" (as SignalBridge keeps it).
    public static Path localFile(AttachmentRecord record) {
        if (record == null || record.location() == null) {
            return null;
        }
        // Tries the plain location before location + .enc, and the first regular file wins.
        for (Path p : new Path[] {Path.of(record.location()), Path.of(record.location() + ".enc")}) {
            if (Files.isRegularFile(p)) {
                return p;
            }
        }
        return null;
    }

    // Downloads, verifies and decrypts a blob; nothing is stored if a check fails.
    public static void download(SignalServiceProtos.AttachmentPointer pointer, Path destination, NetworkAPI networkAPI) throws IOException {
        Files.createDirectories(destination.getParent());
        // The .downloading suffix is the one deleteDownloadingFiles cleans up.
        Path tmp = Path.of(destination + ".downloading");
        try {
            networkAPI.downloadAttachment(pointer.getCdnNumber(), pointer.getCdnKey(), tmp.toFile());
            byte[] blob = Files.readAllBytes(tmp);
            // Checks the digest only when the pointer has one. MessageDigest.isEqual takes time
            // independent of where the bytes differ.
            if (pointer.hasDigest() && !MessageDigest.isEqual(pointer.getDigest().toByteArray(), sha256(blob))) {
                throw new IOException("Attachment digest mismatch");
            }
            // The plaintext overwrites the temp file, which then replaces destination, so
            // destination only ever receives a fully decrypted file.
            Files.write(tmp, decrypt(blob, pointer.getKey().toByteArray()));
            Files.move(tmp, destination, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temp file is gone and this does nothing. On any failure
            // it removes the partial or still-encrypted download.
            Files.deleteIfExists(tmp);
        }
    }

    // Also seals provisioning messages (behind a version byte), with a 64-byte key from HKDF.
    public static byte[] encrypt(byte[] plain, byte[] key) {
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        try {
            byte[] ct = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plain);
            // Copying iv into a longer array reserves room for 16 bytes of IV, the ciphertext,
            // then 32 bytes of MAC. Example: 10 plaintext bytes pad to one 16-byte block, so the
            // blob is 16 + 16 + 32 = 64 bytes.
            byte[] blob = Arrays.copyOf(iv, 48 + ct.length);
            System.arraycopy(ct, 0, blob, 16, ct.length);
            // The HMAC covers the IV and ciphertext, the first 16 + ct.length bytes, and fills the
            // last 32.
            System.arraycopy(mac(key, blob, 16 + ct.length), 0, blob, 16 + ct.length, 32);
            return blob;
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static byte[] decrypt(byte[] blob, byte[] key) throws IOException {
        int end = blob.length - 32;
        // end is where the MAC starts; end < 32 rejects blobs too short for an IV plus one cipher
        // block. The MAC is checked before any decryption.
        if (end < 32 || !MessageDigest.isEqual(mac(key, blob, end), Arrays.copyOfRange(blob, end, blob.length))) {
            throw new IOException("Bad MAC");
        }
        try {
            // The IV is the first 16 bytes, and the ciphertext runs from 16 to end. Bad padding
            // surfaces as IOException.
            return cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(blob, 16)).doFinal(blob, 16, end - 16);
        } catch (GeneralSecurityException ex) {
            throw new IOException(ex);
        }
    }

    private static Cipher cipher(int mode, byte[] key, byte[] iv) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Uses only key bytes 0–31, so the key must be at least 32 bytes long; mac needs all 64.
        c.init(mode, new SecretKeySpec(key, 0, 32, "AES"), new IvParameterSpec(iv));
        return c;
    }

    private static byte[] mac(byte[] key, byte[] data, int length) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // Key bytes 32–63 form the HMAC-SHA256 key, and length limits the MAC to that prefix
            // of data.
            mac.init(new SecretKeySpec(key, 32, 32, "HmacSHA256"));
            mac.update(data, 0, length);
            return mac.doFinal();
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static byte[] sha256(byte[] data) throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException ex) {
            throw new IOException(ex);
        }
    }
}
