// Stands in for libsignal-service's MasterKey: the account's 32-byte master key and the storage key derived from it.
package org.whispersystems.signalservice.api.kbs;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.whispersystems.signalservice.api.storage.StorageKey;

public final class MasterKey {

    private final byte[] masterKey;

    public MasterKey(byte[] masterKey) {
        if (masterKey == null || masterKey.length != 32) {
            throw new IllegalArgumentException("A master key has 32 bytes");
        }
        this.masterKey = masterKey.clone();
    }

    /** HMAC-SHA256(masterKey, "Storage Service Encryption"). */
    public StorageKey deriveStorageServiceKey() {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(masterKey, "HmacSHA256"));
            return new StorageKey(mac.doFinal("Storage Service Encryption".getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] serialize() {
        return masterKey.clone();
    }
}
