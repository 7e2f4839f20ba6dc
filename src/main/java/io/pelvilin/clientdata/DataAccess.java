/*
 * Maps Java records to SQLite rows and back by reflection, through the single connection of a
 * SqliteStorageBean. Subclasses use query and queryOne with their own row mappers, all and one to
 * map whole rows by column names equal to component names, insert to write a whole record, and
 * update for other statements. Outgoing arguments pass through db(), and incoming columns through
 * map() and conv(). Every statement runs while holding the bean's monitor. Because that lock is
 * re-entrant, subclasses can wrap several of these calls in synchronized (bean) to make them one
 * step.
 */
package io.pelvilin.clientdata;

import com.google.protobuf.MessageLite;
import io.pelvilin.clientdata.canvas.CanvasEntryDbRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.internal.SignalServiceProtos.AttachmentPointer;

import static java.util.stream.Collectors.joining;

/**
 * Base of the data-access classes. A record is stored in columns named after its components; lists and nested
 * records are stored as text ("\u001e" between list items, "\u001f" between components, "\u001d" for null).
 */
public class DataAccess {

    /**
     * Supplies the connection and serves as the lock for every statement.
     */
    protected final SqliteStorageBean bean;

    public DataAccess(SqliteStorageBean bean) {
        this.bean = bean;
    }

    protected interface Row<T> {
        T map(ResultSet rs) throws Exception;
    }

    /**
     * Statement and result set are closed by try-with-resources. Any exception, including one from
     * the row mapper, is rethrown as IllegalStateException. No rows gives an empty list.
     */
    protected <T> List<T> query(String sql, Row<T> row, Object... args) {
        synchronized (bean) {
            try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
                List<T> answer = new ArrayList<>();
                while (rs.next()) {
                    answer.add(row.map(rs));
                }
                return answer;
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    /**
     * Gives the first row or null. Every matching row is still mapped; only the first is kept.
     */
    protected <T> T queryOne(String sql, Row<T> row, Object... args) {
        List<T> all = query(sql, row, args);
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * The from text follows "SELECT * FROM", so it carries the table plus any WHERE or ORDER
     * clause; args bind its placeholders in order, e.g. all(X.class, "calls WHERE key = ?", key).
     */
    protected <R> List<R> all(Class<R> c, String from, Object... args) {
        return query("SELECT * FROM " + from, rs -> map(c, rs), args);
    }

    protected <R> R one(Class<R> c, String from, Object... args) {
        return queryOne("SELECT * FROM " + from, rs -> map(c, rs), args);
    }

    /**
     * Returns the number of affected rows; only SQLException is wrapped here.
     */
    protected int update(String sql, Object... args) {
        synchronized (bean) {
            try (PreparedStatement ps = prepare(sql, args)) {
                return ps.executeUpdate();
            } catch (SQLException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    /**
     * JDBC parameters are 1-based, hence i + 1. The caller owns the returned statement and must
     * close it.
     */
    private PreparedStatement prepare(String sql, Object[] args) throws SQLException {
        PreparedStatement ps = bean.getConnection().prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            ps.setObject(i + 1, db(args[i]));
        }
        return ps;
    }

    /**
     * Column list and placeholders follow component order; a record with 4 components gives
     * "(?,?,?,?)". INSERT OR REPLACE lets a row that conflicts on a unique column be replaced
     * instead of failing.
     */
    protected void insert(String table, Record r) {
        RecordComponent[] rc = r.getClass().getRecordComponents();
        update("INSERT OR REPLACE INTO " + table + " (" + Arrays.stream(rc).map(RecordComponent::getName).collect(joining(","))
                + ") VALUES (?" + ",?".repeat(rc.length - 1) + ")", Arrays.stream(rc).map(c -> get(c, r)).toArray());
    }

    private static Object get(RecordComponent c, Object r) {
        try {
            return c.getAccessor().invoke(r);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Turns a Java value into a JDBC value. Keys become their string, booleans 1 or 0, enums their
     * name, a RecipientRecord only its key, and lists and records delimited text. Protobuf
     * messages and identity keys become bytes, a ServiceId its string form and a UUID its text.
     * Anything else passes unchanged.
     */
    private static Object db(Object o) {
        if (o instanceof Key k) {
            return k.value();
        } else if (o instanceof Boolean b) {
            return b ? 1 : 0;
        } else if (o instanceof Enum<?> e) {
            return e.name();
        } else if (o instanceof RecipientRecord r) {
            return r.key().value();
        } else if (o instanceof List<?> l) {
            return l.stream().map(DataAccess::str).collect(joining("\u001e"));
        } else if (o instanceof Record r) {
            return Arrays.stream(r.getClass().getRecordComponents()).map(c -> str(get(c, r))).collect(joining("\u001f"));
        } else if (o instanceof MessageLite m) {
            return m.toByteArray();
        } else if (o instanceof IdentityKey k) {
            return k.serialize();
        }
        return o instanceof ServiceId s ? s.toServiceIdString() : o instanceof UUID ? o.toString() : o;
    }

    /**
     * Writes null as the marker, so nested nulls survive; conv turns the marker back into null.
     */
    private static String str(Object o) {
        return o == null ? "\u001d" : db(o).toString();
    }

    /**
     * Builds a record of class c from the current row, reading each component from the column of
     * the same name. A CanvasEntryDbRecord component is not a column: a second query loads the
     * highest-version entry whose canvasKey equals this row's "key" column. That query runs while
     * the outer result set is still open, under the same re-entrant lock.
     */
    private <R> R map(Class<R> c, ResultSet rs) throws Exception {
        RecordComponent[] rc = c.getRecordComponents();
        Object[] v = new Object[rc.length];
        for (int i = 0; i < rc.length; i++) {
            String n = rc[i].getName();
            Class<?> t = rc[i].getType();
            // Byte-based types are read with getBytes and parsed; every other type is read as text
            // and decoded by conv.
            v[i] = t == byte[].class ? rs.getBytes(n)
                    : t == AttachmentPointer.class ? AttachmentPointer.parseFrom(rs.getBytes(n))
                    : t == IdentityKey.class ? new IdentityKey(rs.getBytes(n))
                    : t == CanvasEntryDbRecord.class ? one(t, "canvasEntries WHERE canvasKey = ? ORDER BY version DESC LIMIT 1",
                            rs.getString("key"))
                    : conv(rs.getString(n), t, rc[i].getGenericType());
        }
        return construct(c, rc, v);
    }

    /**
     * Looks up the canonical constructor by component types in declaration order and passes the
     * values in that order.
     */
    private static <R> R construct(Class<R> c, RecordComponent[] rc, Object[] v) throws Exception {
        return c.getDeclaredConstructor(Arrays.stream(rc).map(RecordComponent::getType).toArray(Class[]::new)).newInstance(v);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object conv(String s, Class<?> t, Type g) throws Exception {
        if (t == int.class || t == long.class) {
            // A null column reads as 0; for int the long is narrowed with a plain cast.
            long l = s == null ? 0 : Long.parseLong(s);
            return t == int.class ? (Object) (int) l : l;
        } else if (t == boolean.class) {
            // Only "1" is true, matching the 1 or 0 that db() writes; null reads as false.
            return "1".equals(s);
        } else if (t == List.class) {
            Class<?> e = (Class<?>) ((ParameterizedType) g).getActualTypeArguments()[0];
            List<Object> l = new ArrayList<>();
            for (String p : s == null || s.isEmpty() ? new String[0] : s.split("\u001e", -1)) {
                l.add(conv(p, e, null));
            }
            return l;
        } else if (s == null || s.equals("\u001d")) {
            return null;
        } else if (t == Integer.class) {
            return Integer.valueOf(s);
        } else if (t == RecipientRecord.class) {
            // Rebuilds the whole recipient from the stored key, with one lookup per value.
            return bean.getRecipientData().findByKey(new RecipientKey(s));
        } else if (Key.class.isAssignableFrom(t)) {
            // Key types are built through a public constructor that takes the String value.
            return t.getConstructor(String.class).newInstance(s);
        } else if (t.isEnum()) {
            // Reverses db()'s e.name(); a name the enum lacks throws IllegalArgumentException.
            return Enum.valueOf((Class) t, s);
        } else if (t == UUID.class) {
            return UUID.fromString(s);
        } else if (ServiceId.class.isAssignableFrom(t)) {
            return ServiceId.parseFromString(s);
        } else if (t.isRecord()) {
            RecordComponent[] rc = t.getRecordComponents();
            // Reverses the component text written by db(); -1 keeps empty trailing parts, so every
            // component index has a part.
            String[] p = s.split("\u001f", -1);
            Object[] v = new Object[rc.length];
            for (int i = 0; i < rc.length; i++) {
                v[i] = conv(p[i], rc[i].getType(), rc[i].getGenericType());
            }
            return construct(t, rc, v);
        }
        // Anything unmatched, such as a String component, is returned as read.
        return s;
    }
}
