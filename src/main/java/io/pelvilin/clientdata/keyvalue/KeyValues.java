/*
 * Each instance reads and writes kv rows under its own namespace, which a subclass such as
 * PreferenceValues or StorageValues fixes at construction. Every typed getter goes through get.
 */
package io.pelvilin.clientdata.keyvalue;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;

/** Key-value view over one namespace of the kv table. */
public class KeyValues extends DataAccess {

    private final String ns;

    KeyValues(SqliteStorageBean bean, String ns) {
        super(bean);
        this.ns = ns;
    }

    Object get(String key) {
        return queryOne("SELECT v FROM kv WHERE ns = ? AND k = ?", rs -> rs.getObject(1), ns, key);
    }

    void put(String key, Object value) {
        // A null value deletes the row, so storing null and never storing end in the same state.
        if (value == null) {
            update("DELETE FROM kv WHERE ns = ? AND k = ?", ns, key);
        } else {
            update("INSERT OR REPLACE INTO kv VALUES (?, ?, ?)", ns, key, value);
        }
    }

    String string(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }

    long getLong(String key) {
        // Anything that is not a Number, including an absent entry, reads as 0.
        return get(key) instanceof Number n ? n.longValue() : 0;
    }

    byte[] bytes(String key) {
        return (byte[]) get(key);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object v = get(key);
        // Any non-zero number reads as true, and a missing entry yields defaultValue.
        return v == null ? defaultValue : ((Number) v).intValue() != 0;
    }

    public void putBoolean(String key, boolean value) {
        put(key, value);
    }
}
