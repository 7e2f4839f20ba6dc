/*
 * Holds storage-service sync state in the storage namespace: the storage key as bytes, the
 * manifest version and the last sync time.
 */
package io.pelvilin.clientdata.keyvalue;

import io.pelvilin.clientdata.SqliteStorageBean;
import org.whispersystems.signalservice.api.storage.StorageKey;

public class StorageValues extends KeyValues {

    public StorageValues(SqliteStorageBean bean) {
        super(bean, "storage");
    }

    public StorageKey getStorageKey() {
        byte[] b = bytes("storageKey");
        return b == null ? null : new StorageKey(b);
    }

    public void setStorageKey(StorageKey storageKey) {
        // A null key deletes the entry, after which getStorageKey returns null.
        put("storageKey", storageKey == null ? null : storageKey.serialize());
    }

    public long getManifestVersion() {
        // Returns 0 until a version has been stored.
        return getLong("manifestVersion");
    }

    public void setManifestVersion(long version) {
        put("manifestVersion", version);
    }

    public void setLastSyncTime(long time) {
        put("lastSyncTime", time);
    }
}
