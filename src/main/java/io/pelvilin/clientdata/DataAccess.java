package io.pelvilin.clientdata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import org.signal.libsignal.protocol.ServiceId;

/**
 * Base of the data-access classes. Every statement runs while holding the bean's lock, because the
 * one shared connection is used from several threads.
 */
public abstract class DataAccess {

    protected final SqliteStorageBean bean;

    protected DataAccess(SqliteStorageBean bean) {
        this.bean = bean;
    }

    @FunctionalInterface
    protected interface Row<T> {
        T map(ResultSet rs) throws SQLException;
    }

    protected <T> List<T> queryChecked(String sql, Row<T> row, Object... args) throws SQLException {
        synchronized (bean) {
            try (PreparedStatement ps = prepare(bean.getConnection(), sql, args); ResultSet rs = ps.executeQuery()) {
                List<T> answer = new ArrayList<>();
                while (rs.next()) {
                    answer.add(row.map(rs));
                }
                return answer;
            }
        }
    }

    protected <T> List<T> query(String sql, Row<T> row, Object... args) {
        try {
            return queryChecked(sql, row, args);
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    protected <T> T queryOne(String sql, Row<T> row, Object... args) {
        List<T> all = query(sql, row, args);
        return all.isEmpty() ? null : all.get(0);
    }

    protected int update(String sql, Object... args) {
        synchronized (bean) {
            try (PreparedStatement ps = prepare(bean.getConnection(), sql, args)) {
                return ps.executeUpdate();
            } catch (SQLException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object... args) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            ps.setObject(i + 1, toDb(args[i]));
        }
        return ps;
    }

    private static Object toDb(Object o) {
        if (o instanceof Key k) {
            return k.value();
        } else if (o instanceof Boolean b) {
            return b ? 1 : 0;
        } else if (o instanceof Enum<?> e) {
            return e.ordinal();
        } else if (o instanceof UUID || o instanceof ServiceId) {
            return o instanceof ServiceId s ? s.toServiceIdString() : o.toString();
        }
        return o;
    }

    protected static <K> K key(ResultSet rs, String column, Function<String, K> ctor) throws SQLException {
        String v = rs.getString(column);
        return v == null ? null : ctor.apply(v);
    }

    protected static UUID uuid(ResultSet rs, String column) throws SQLException {
        String v = rs.getString(column);
        return v == null ? null : UUID.fromString(v);
    }
}
