package io.pelvilin.equation.net;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;

/**
 * Reads profile data encrypted with a profile key: a 12-byte nonce, then AES-256-GCM ciphertext with its tag.
 */
public class ProfileCipherInputStream extends InputStream {

    private static final int NONCE_LENGTH = 12;

    private final InputStream in;
    private final ProfileKey profileKey;
    private ByteArrayInputStream plain;

    public ProfileCipherInputStream(InputStream in, ProfileKey profileKey) {
        this.in = in;
        this.profileKey = profileKey;
    }

    public static byte[] decrypt(ProfileKey profileKey, byte[] data) throws IOException {
        if (data.length < NONCE_LENGTH + 16) {
            throw new IOException("Encrypted profile data too short: " + data.length);
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(profileKey.serialize(), "AES"),
                    new GCMParameterSpec(128, data, 0, NONCE_LENGTH));
            return cipher.doFinal(data, NONCE_LENGTH, data.length - NONCE_LENGTH);
        } catch (GeneralSecurityException ex) {
            throw new IOException("Cannot decrypt profile data", ex);
        }
    }

    private ByteArrayInputStream plain() throws IOException {
        if (plain == null) {
            plain = new ByteArrayInputStream(decrypt(profileKey, in.readAllBytes()));
        }
        return plain;
    }

    @Override
    public int read() throws IOException {
        return plain().read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return plain().read(b, off, len);
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
