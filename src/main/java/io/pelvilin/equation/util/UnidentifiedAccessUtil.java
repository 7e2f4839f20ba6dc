/*
 * Holds one process-wide sender certificate, derives access keys from profile keys, and builds the
 * UnidentifiedAccess objects used for sealed-sender sends. Until setSenderCertificate is called,
 * every access lookup gives null.
 */
package io.pelvilin.equation.util;

import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.signal.libsignal.metadata.certificate.InvalidCertificateException;
import org.signal.libsignal.metadata.certificate.SenderCertificate;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccess;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccessPair;

public class UnidentifiedAccessUtil {

    public enum SealedSenderMode { UNKNOWN, DISABLED, ENABLED, UNRESTRICTED }

    /**
     * volatile, so a certificate set on one thread is seen by senders on others.
     */
    private static volatile byte[] senderCertificate;

    public static void setSenderCertificate(byte[] certificate) {
        senderCertificate = certificate;
    }

    // AES-GCM of 16 zero bytes under the profile key, first 16 bytes
    public static byte[] deriveAccessKey(byte[] profileKey) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The profile key must have a valid AES length of 16, 24 or 32 bytes; otherwise init
            // throws, and the error is rethrown as IllegalStateException.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(profileKey, "AES"), new GCMParameterSpec(128, new byte[12]));
            // GCM output is the 16 ciphertext bytes followed by a 16-byte tag. copyOf keeps only
            // the ciphertext.
            return Arrays.copyOf(cipher.doFinal(new byte[16]), 16);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    // null without sender certificate, for a contact that refuses sealed sender, or without its profile key
    public static UnidentifiedAccess getUnidentifiedAccess(SealedSenderMode mode, byte[] profileKey)
            throws InvalidCertificateException, InvalidInputException {
        byte[] cert = senderCertificate;
        // No certificate or DISABLED gives null. UNRESTRICTED skips the key check, while UNKNOWN
        // and ENABLED need a 32-byte profile key.
        if (cert == null || mode == SealedSenderMode.DISABLED || (mode != SealedSenderMode.UNRESTRICTED && (profileKey == null || profileKey.length != 32))) {
            return null;
        }
        // UNRESTRICTED uses a fixed 16-byte array instead of a key derived from the profile key.
        return new UnidentifiedAccess(mode == SealedSenderMode.UNRESTRICTED ? new byte[16] : deriveAccessKey(profileKey), new SenderCertificate(cert));
    }

    public static UnidentifiedAccessPair getUnidentifiedAccessPair(SealedSenderMode mode, byte[] theirProfileKey, byte[] myProfileKey)
            throws InvalidCertificateException, InvalidInputException {
        UnidentifiedAccess target = getUnidentifiedAccess(mode, theirProfileKey);
        // Access for self is built only when the recipient's access exists, and always in ENABLED
        // mode, so it needs this account's own 32-byte profile key; otherwise that half is null.
        return new UnidentifiedAccessPair(target, target == null ? null : getUnidentifiedAccess(SealedSenderMode.ENABLED, myProfileKey));
    }
}
