package io.pelvilin.clientdata.keyvalue;

import io.pelvilin.clientdata.SqliteStorageBean;
import org.whispersystems.signalservice.api.storage.StorageKey;

/**
 * State of the storage-service sync.
 */
public class StorageValues extends KeyValues {

    public StorageValues(SqliteStorageBean bean) {
        super(bean, "storage");
    }

    public StorageKey getStorageKey() {
        byte[] b = getBytes("storageKey");
        return b == null ? null : new StorageKey(b);
    }

    public void setStorageKey(StorageKey storageKey) {
        putBytes("storageKey", storageKey == null ? null : storageKey.serialize());
    }

    public long getManifestVersion() {
        return getLong("manifestVersion", 0);
    }

    public void setManifestVersion(long version) {
        putLong("manifestVersion", version);
    }

    public long getLastSyncTime() {
        return getLong("lastSyncTime", 0);
    }

    public void setLastSyncTime(long time) {
        putLong("lastSyncTime", time);
    }
}
