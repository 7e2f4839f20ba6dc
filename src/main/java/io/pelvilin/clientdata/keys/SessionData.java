/*
 * Keeps one serialized session record per store, address name and device id, and offers lookup,
 * listing of a name's device ids, and deletion of one device, all devices or every store's
 * sessions.
 */
package io.pelvilin.clientdata.keys;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;
import java.util.List;
import org.signal.libsignal.protocol.ServiceId;

/** Serialized session records per store ("ACI"/"PNI"), address name and device id. */
public class SessionData extends DataAccess {

    /**
     * Starts with a space and FROM so it can follow SELECT record, SELECT deviceId or DELETE;
     * callers append the deviceId condition where they need it.
     */
    private static final String WHERE = " FROM sessions WHERE store = ? AND name = ?";

    public SessionData(SqliteStorageBean bean) {
        super(bean);
    }

    public byte[] load(String store, String name, int deviceId) {
        return queryOne("SELECT record" + WHERE + " AND deviceId = ?", rs -> rs.getBytes(1), store, name, deviceId);
    }

    public void store(String store, String name, int deviceId, byte[] record) {
        // Replaces any row with the same key columns. The positional VALUES must follow the table
        // order store, name, deviceId, record.
        update("INSERT OR REPLACE INTO sessions VALUES (?, ?, ?, ?)", store, name, deviceId, record);
    }

    public List<Integer> getDeviceIds(String store, String name) {
        return query("SELECT deviceId" + WHERE, rs -> rs.getInt(1), store, name);
    }

    public void delete(String store, String name, int deviceId) {
        update("DELETE" + WHERE + " AND deviceId = ?", store, name, deviceId);
    }

    public void deleteAll(String store, String name) {
        update("DELETE" + WHERE, store, name);
    }

    /** Deletes every session (all devices, both stores) with this remote service id. */
    public void deleteAllFor(ServiceId.Aci accountAci, String serviceId) {
        update("DELETE FROM sessions WHERE name = ?", serviceId);
    }
}
