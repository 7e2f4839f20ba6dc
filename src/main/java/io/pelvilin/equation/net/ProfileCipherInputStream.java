/*
 * Decrypts a whole profile-key-encrypted stream when it is built, then serves the plaintext from
 * memory. The static aesGcm helper does both directions with the layout 12-byte nonce, then
 * ciphertext, then 128-bit GCM tag.
 */
package io.pelvilin.equation.net;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;

/** Reads data encrypted with a profile key: 12-byte nonce, then AES-256-GCM ciphertext and tag. */
public class ProfileCipherInputStream extends FilterInputStream {

    /**
     * Reads the source to its end and closes it. It then replaces the filtered stream with a
     * buffer over the plaintext, so later reads never touch the original stream. A bad key or a
     * bad tag fails here as an IOException, not during reading.
     */
    public ProfileCipherInputStream(InputStream in, ProfileKey profileKey) throws IOException {
        super(in);
        try (in) {
            this.in = new ByteArrayInputStream(aesGcm(false, profileKey.serialize(), in.readAllBytes()));
        }
    }

    /** AES-256-GCM as profiles and the storage service use it: the 12-byte nonce goes first. */
    public static byte[] aesGcm(boolean encrypt, byte[] key, byte[] data) throws IOException {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            SecretKeySpec k = new SecretKeySpec(key, "AES");
            if (!encrypt) {
                // The nonce is the first 12 bytes of the input. Input shorter than 12 bytes makes
                // the JCE call throw, and that ends up as an IOException.
                c.init(Cipher.DECRYPT_MODE, k, new GCMParameterSpec(128, data, 0, 12));
                return c.doFinal(data, 12, data.length - 12);
            }
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            c.init(Cipher.ENCRYPT_MODE, k, new GCMParameterSpec(128, iv));
            // Makes the output array large enough for the nonce plus ciphertext plus tag, with the
            // nonce already copied in. For example, 5 plaintext bytes give 12 + 5 + 16 = 33 bytes.
            byte[] out = Arrays.copyOf(iv, 12 + c.getOutputSize(data.length));
            c.doFinal(data, 0, data.length, out, 12);
            return out;
        } catch (GeneralSecurityException | RuntimeException ex) {
            throw new IOException("AES-GCM failed", ex);
        }
    }
}
