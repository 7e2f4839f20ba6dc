/*
 * Stores sender key records and, for each distribution, the addresses the key was already sent to.
 * Every query is scoped by the store string plus the address's name and device id, so one address
 * can hold separate rows in each store.
 */
package io.pelvilin.clientdata.keys;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import org.signal.libsignal.protocol.SignalProtocolAddress;

/** Serialized sender keys, and the addresses we already shared our sender key of a distribution with. */
public class SenderKeyData extends DataAccess {

    public SenderKeyData(SqliteStorageBean bean) {
        super(bean);
    }

    public byte[] load(String store, SignalProtocolAddress sender, UUID distributionId) {
        return queryOne("SELECT record FROM senderKeys WHERE store = ? AND name = ? AND deviceId = ? AND distributionId = ?",
                rs -> rs.getBytes(1), store, sender.getName(), sender.getDeviceId(), distributionId);
    }

    /**
     * VALUES has no column list, so the argument order store, name, deviceId, distributionId,
     * record must match the table's column order.
     */
    public void store(String store, SignalProtocolAddress sender, UUID distributionId, byte[] record) {
        update("INSERT OR REPLACE INTO senderKeys VALUES (?, ?, ?, ?, ?)", store, sender.getName(), sender.getDeviceId(),
                distributionId, record);
    }

    public List<SignalProtocolAddress> getSharedWith(String store, UUID distributionId) {
        return query("SELECT name, deviceId FROM senderKeyShared WHERE store = ? AND distributionId = ?",
                rs -> new SignalProtocolAddress(rs.getString(1), rs.getInt(2)), store, distributionId);
    }

    /**
     * Runs one statement per address, and an empty collection writes nothing. INSERT OR IGNORE
     * skips a row that conflicts with a table constraint instead of failing. Columns here are
     * ordered store, distributionId, name, deviceId, unlike senderKeys.
     */
    public void markSharedWith(String store, UUID distributionId, Collection<SignalProtocolAddress> addresses) {
        addresses.forEach(a -> update("INSERT OR IGNORE INTO senderKeyShared VALUES (?, ?, ?, ?)", store, distributionId,
                a.getName(), a.getDeviceId()));
    }

    /**
     * The condition has no distributionId, so the address loses its shared mark for every
     * distribution in that store.
     */
    public void clearSharedWith(String store, Collection<SignalProtocolAddress> addresses) {
        addresses.forEach(a -> update("DELETE FROM senderKeyShared WHERE store = ? AND name = ? AND deviceId = ?", store,
                a.getName(), a.getDeviceId()));
    }
}
