// Stands in for libsignal-service's MasterKey: the account's 32-byte master key and the storage key derived from it.
package org.whispersystems.signalservice.api.kbs;

import org.whispersystems.signalservice.api.storage.StorageKey;

/**
 * Any length is accepted here; libsignal-service's MasterKey requires exactly 32 bytes.
 */
public record MasterKey(byte[] masterKey) {

    public StorageKey deriveStorageServiceKey() {
        return new StorageKey(StorageKey.hmacSha256(masterKey, "Storage Service Encryption"));
    }
}
