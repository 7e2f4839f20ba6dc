// Stands in for libsignal-service's StorageId: a storage-service record id (raw key bytes) with its ManifestRecord.Identifier.Type number.
package org.whispersystems.signalservice.api.storage;

import java.util.Arrays;
import org.whispersystems.signalservice.internal.storage.ManifestRecord;

public record StorageId(int type, byte[] raw) {

    public static StorageId forType(byte[] raw, int type) {
        return new StorageId(type, raw);
    }

    public static StorageId forGroupV2(byte[] raw) {
        return new StorageId(ManifestRecord.Identifier.Type.GROUPV2_VALUE, raw);
    }

    public byte[] getRaw() {
        return raw;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StorageId other && type == other.type && Arrays.equals(raw, other.raw);
    }

    @Override
    public int hashCode() {
        return 31 * type + Arrays.hashCode(raw);
    }
}
