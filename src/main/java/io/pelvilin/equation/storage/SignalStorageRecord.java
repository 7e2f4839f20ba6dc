package io.pelvilin.equation.storage;

import org.whispersystems.signalservice.api.storage.StorageId;
import org.whispersystems.signalservice.internal.storage.StorageRecord;

/** A decrypted storage-service record with the id it is stored under. */
public record SignalStorageRecord(StorageId getId, StorageRecord getRecord) {
}
