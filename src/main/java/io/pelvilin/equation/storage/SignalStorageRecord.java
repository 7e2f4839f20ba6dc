package io.pelvilin.equation.storage;

import org.whispersystems.signalservice.api.storage.StorageId;
import org.whispersystems.signalservice.internal.storage.StorageRecord;

/**
 * A decrypted storage-service record with the id it is stored under.
 */
public final class SignalStorageRecord {

    private final StorageId id;
    private final StorageRecord record;

    public SignalStorageRecord(StorageId id, StorageRecord record) {
        this.id = id;
        this.record = record;
    }

    public StorageId getId() {
        return id;
    }

    public StorageRecord getRecord() {
        return record;
    }

    @Override
    public String toString() {
        return "SignalStorageRecord[" + id + ", " + record.getRecordCase() + "]";
    }
}
