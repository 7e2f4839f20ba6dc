package io.pelvilin.clientdata.keyvalue;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;

/**
 * Typed key-value view over one namespace of the kv table.
 */
public abstract class KeyValues extends DataAccess {

    private final String namespace;

    protected KeyValues(SqliteStorageBean bean, String namespace) {
        super(bean);
        this.namespace = namespace;
    }

    private Object get(String key) {
        return queryOne("SELECT v FROM kv WHERE ns = ? AND k = ?", rs -> rs.getObject(1), namespace, key);
    }

    private void put(String key, Object value) {
        if (value == null) {
            remove(key);
        } else {
            update("INSERT OR REPLACE INTO kv (ns, k, v) VALUES (?, ?, ?)", namespace, key, value);
        }
    }

    public void remove(String key) {
        update("DELETE FROM kv WHERE ns = ? AND k = ?", namespace, key);
    }

    public String getString(String key, String defaultValue) {
        Object v = get(key);
        return v == null ? defaultValue : v.toString();
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    public long getLong(String key, long defaultValue) {
        Object v = get(key);
        return v instanceof Number n ? n.longValue() : v == null ? defaultValue : Long.parseLong(v.toString());
    }

    public void putLong(String key, long value) {
        put(key, value);
    }

    public int getInt(String key, int defaultValue) {
        return (int) getLong(key, defaultValue);
    }

    public void putInt(String key, int value) {
        put(key, value);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return getLong(key, defaultValue ? 1 : 0) != 0;
    }

    public void putBoolean(String key, boolean value) {
        put(key, value ? 1 : 0);
    }

    public byte[] getBytes(String key) {
        return get(key) instanceof byte[] b ? b : null;
    }

    public void putBytes(String key, byte[] value) {
        put(key, value);
    }
}
