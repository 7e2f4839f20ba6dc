/*
 * Keeps serialized prekey records in the prekeys table, addressed by store, kind and id, with kind
 * stored as its enum name. store writes a row with used set to 0, replacing a conflicting row.
 * contains and isLastResort are lookups derived from the same address columns, and markUsed and
 * remove act on one address.
 */
package io.pelvilin.clientdata.keys;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;
import java.util.List;

/** Serialized one-time, signed and Kyber prekeys per store ("ACI"/"PNI"). */
public class PreKeyData extends DataAccess {

    /**
     * Shared suffix; every method binds store and then kind first, then id where it is added.
     */
    private static final String WHERE = " FROM prekeys WHERE store = ? AND kind = ?";

    public enum Kind {
        ONE_TIME, SIGNED, KYBER
    }

    public PreKeyData(SqliteStorageBean bean) {
        super(bean);
    }

    public byte[] load(String store, Kind kind, int id) {
        return queryOne("SELECT record" + WHERE + " AND id = ?", rs -> rs.getBytes(1), store, kind, id);
    }

    public List<byte[]> loadAll(String store, Kind kind) {
        return query("SELECT record" + WHERE, rs -> rs.getBytes(1), store, kind);
    }

    public void store(String store, Kind kind, int id, byte[] record, boolean lastResort) {
        // Positional columns: store, kind, id, record, lastResort as 1 or 0, and used as 0, so
        // storing the same key again resets used.
        update("INSERT OR REPLACE INTO prekeys VALUES (?, ?, ?, ?, ?, 0)", store, kind, id, record, lastResort);
    }

    public boolean contains(String store, Kind kind, int id) {
        // Loads the whole record only to test that it exists.
        return load(store, kind, id) != null;
    }

    public boolean isLastResort(String store, Kind kind, int id) {
        // A missing row gives null, which Integer.valueOf(1).equals treats as false without
        // unboxing.
        return Integer.valueOf(1).equals(queryOne("SELECT lastResort" + WHERE + " AND id = ?", rs -> rs.getInt(1), store, kind, id));
    }

    public void markUsed(String store, Kind kind, int id) {
        update("UPDATE prekeys SET used = 1 WHERE store = ? AND kind = ? AND id = ?", store, kind, id);
    }

    public void remove(String store, Kind kind, int id) {
        // Concatenates to "DELETE FROM prekeys WHERE ..." with id added.
        update("DELETE" + WHERE + " AND id = ?", store, kind, id);
    }
}
