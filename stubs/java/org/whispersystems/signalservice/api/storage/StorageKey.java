// Stands in for libsignal-service's StorageKey: the 32-byte storage-service key and the manifest/item keys derived from it.
package org.whispersystems.signalservice.api.storage;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public record StorageKey(byte[] key) {

    public byte[] deriveManifestKey(long version) {
        return hmacSha256(key, "Manifest_" + version);
    }

    public byte[] deriveItemKey(byte[] rawId) {
        return hmacSha256(key, "Item_" + Base64.getEncoder().encodeToString(rawId));
    }

    public byte[] serialize() {
        return key.clone();
    }

    public static byte[] hmacSha256(byte[] key, String input) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(input.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StorageKey other && Arrays.equals(key, other.key);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(key);
    }
}
