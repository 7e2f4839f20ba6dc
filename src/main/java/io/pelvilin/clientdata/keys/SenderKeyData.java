package io.pelvilin.clientdata.keys;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import org.signal.libsignal.protocol.SignalProtocolAddress;

/**
 * Serialized sender key records (per store, sender address and distribution id) and the addresses we
 * already shared our sender key of a distribution with.
 */
public class SenderKeyData extends DataAccess {

    public SenderKeyData(SqliteStorageBean bean) {
        super(bean);
    }

    public byte[] load(String storeType, SignalProtocolAddress sender, UUID distributionId) {
        return queryOne("SELECT record FROM sender_keys WHERE store = ? AND name = ? AND device_id = ? AND distribution_id = ?",
                rs -> rs.getBytes(1), storeType, sender.getName(), sender.getDeviceId(), distributionId);
    }

    public void store(String storeType, SignalProtocolAddress sender, UUID distributionId, byte[] record) {
        update("INSERT OR REPLACE INTO sender_keys (store, name, device_id, distribution_id, record) VALUES (?, ?, ?, ?, ?)",
                storeType, sender.getName(), sender.getDeviceId(), distributionId, record);
    }

    public List<SignalProtocolAddress> getSharedWith(String storeType, UUID distributionId) {
        return query("SELECT name, device_id FROM sender_key_shared WHERE store = ? AND distribution_id = ?",
                rs -> new SignalProtocolAddress(rs.getString(1), rs.getInt(2)), storeType, distributionId);
    }

    public void markSharedWith(String storeType, UUID distributionId, Collection<SignalProtocolAddress> addresses) {
        synchronized (bean) {
            addresses.forEach(a -> update("INSERT OR IGNORE INTO sender_key_shared (store, distribution_id, name, device_id) "
                    + "VALUES (?, ?, ?, ?)", storeType, distributionId, a.getName(), a.getDeviceId()));
        }
    }

    /**
     * Forgets that we shared any sender key with these addresses (e.g. after their session was reset).
     */
    public void clearSharedWith(String storeType, Collection<SignalProtocolAddress> addresses) {
        synchronized (bean) {
            addresses.forEach(a -> update("DELETE FROM sender_key_shared WHERE store = ? AND name = ? AND device_id = ?",
                    storeType, a.getName(), a.getDeviceId()));
        }
    }
}
