package io.pelvilin.equation.util;

import java.security.GeneralSecurityException;
import java.util.logging.Logger;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.signal.libsignal.metadata.certificate.InvalidCertificateException;
import org.signal.libsignal.metadata.certificate.SenderCertificate;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccess;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccessPair;

public class UnidentifiedAccessUtil {

    private static final Logger LOG = Logger.getLogger(UnidentifiedAccessUtil.class.getName());

    /** How a contact accepts sealed-sender messages (UserRecord.sealedSenderMode()). */
    public enum SealedSenderMode { UNKNOWN, DISABLED, ENABLED, UNRESTRICTED }

    private static volatile byte[] senderCertificate;

    public static void setSenderCertificate(byte[] certificate) {
        senderCertificate = certificate;
    }

    public static byte[] getSenderCertificate() {
        return senderCertificate;
    }

    /** The 16-byte unidentified access key: AES-GCM of 16 zero bytes under the profile key, first 16 bytes. */
    public static byte[] deriveAccessKey(byte[] profileKey) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(profileKey, "AES"), new GCMParameterSpec(128, new byte[12]));
            byte[] out = cipher.doFinal(new byte[16]);
            byte[] answer = new byte[16];
            System.arraycopy(out, 0, answer, 0, 16);
            return answer;
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static UnidentifiedAccess getUnidentifiedAccess(SealedSenderMode mode, byte[] profileKey)
            throws InvalidCertificateException, InvalidInputException {
        byte[] cert = senderCertificate;
        if (cert == null || mode == SealedSenderMode.DISABLED) {
            return null;
        }
        byte[] key;
        if (mode == SealedSenderMode.UNRESTRICTED) {
            key = new byte[16];
        } else if (profileKey != null && profileKey.length == 32) {
            key = deriveAccessKey(profileKey);
        } else {
            return null;
        }
        return new UnidentifiedAccess(key, new SenderCertificate(cert));
    }

    public static UnidentifiedAccessPair getUnidentifiedAccessPair(SealedSenderMode mode, byte[] theirProfileKey, byte[] myProfileKey)
            throws InvalidCertificateException, InvalidInputException {
        UnidentifiedAccess target = getUnidentifiedAccess(mode, theirProfileKey);
        UnidentifiedAccess self = target == null ? null : getUnidentifiedAccess(SealedSenderMode.ENABLED, myProfileKey);
        LOG.fine("sealed sender access for mode " + mode + ": " + (target != null));
        return new UnidentifiedAccessPair(target, self);
    }
}
