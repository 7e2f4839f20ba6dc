package io.pelvilin.clientdata.keys;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;
import java.util.List;

/**
 * Serialized one-time EC prekeys, signed prekeys and Kyber prekeys per store ("ACI"/"PNI").
 */
public class PreKeyData extends DataAccess {

    public enum Kind {
        ONE_TIME, SIGNED, KYBER
    }

    public PreKeyData(SqliteStorageBean bean) {
        super(bean);
    }

    public byte[] load(String storeType, Kind kind, int id) {
        return queryOne("SELECT record FROM prekeys WHERE store = ? AND kind = ? AND key_id = ?",
                rs -> rs.getBytes(1), storeType, kind, id);
    }

    public List<byte[]> loadAll(String storeType, Kind kind) {
        return query("SELECT record FROM prekeys WHERE store = ? AND kind = ? ORDER BY key_id",
                rs -> rs.getBytes(1), storeType, kind);
    }

    public void store(String storeType, Kind kind, int id, byte[] record, boolean lastResort) {
        update("INSERT OR REPLACE INTO prekeys (store, kind, key_id, record, last_resort) VALUES (?, ?, ?, ?, ?)",
                storeType, kind, id, record, lastResort);
    }

    public boolean contains(String storeType, Kind kind, int id) {
        return load(storeType, kind, id) != null;
    }

    public boolean isLastResort(String storeType, Kind kind, int id) {
        Integer v = queryOne("SELECT last_resort FROM prekeys WHERE store = ? AND kind = ? AND key_id = ?",
                rs -> rs.getInt(1), storeType, kind, id);
        return v != null && v != 0;
    }

    public void markUsed(String storeType, Kind kind, int id) {
        update("UPDATE prekeys SET used = 1 WHERE store = ? AND kind = ? AND key_id = ?", storeType, kind, id);
    }

    public void remove(String storeType, Kind kind, int id) {
        update("DELETE FROM prekeys WHERE store = ? AND kind = ? AND key_id = ?", storeType, kind, id);
    }
}
