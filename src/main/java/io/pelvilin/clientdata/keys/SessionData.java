package io.pelvilin.clientdata.keys;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;
import java.util.List;
import org.signal.libsignal.protocol.ServiceId;

/**
 * Serialized libsignal session records per store ("ACI"/"PNI"), address name and device id.
 */
public class SessionData extends DataAccess {

    public SessionData(SqliteStorageBean bean) {
        super(bean);
    }

    public byte[] load(String storeType, String name, int deviceId) {
        return queryOne("SELECT record FROM sessions WHERE store = ? AND name = ? AND device_id = ?",
                rs -> rs.getBytes(1), storeType, name, deviceId);
    }

    public void store(String storeType, String name, int deviceId, byte[] record) {
        update("INSERT OR REPLACE INTO sessions (store, name, device_id, record) VALUES (?, ?, ?, ?)",
                storeType, name, deviceId, record);
    }

    public List<Integer> getDeviceIds(String storeType, String name) {
        return query("SELECT device_id FROM sessions WHERE store = ? AND name = ? ORDER BY device_id",
                rs -> rs.getInt(1), storeType, name);
    }

    public void delete(String storeType, String name, int deviceId) {
        update("DELETE FROM sessions WHERE store = ? AND name = ? AND device_id = ?", storeType, name, deviceId);
    }

    public void deleteAll(String storeType, String name) {
        update("DELETE FROM sessions WHERE store = ? AND name = ?", storeType, name);
    }

    /**
     * Deletes every session (all devices, both stores) of our account with the given remote service id.
     */
    public void deleteAllFor(ServiceId.Aci accountAci, String serviceId) {
        update("DELETE FROM sessions WHERE name = ?", serviceId);
    }
}
