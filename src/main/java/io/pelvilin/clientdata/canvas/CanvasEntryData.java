package io.pelvilin.clientdata.canvas;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.recipient.RecipientKey;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class CanvasEntryData extends DataAccess {

    public CanvasEntryData(SqliteStorageBean bean) {
        super(bean);
    }

    public void insertCanvasEntry(InsertCanvasEntryRequest r) {
        update("INSERT INTO canvas_entries (canvas_key, author_key, title, body, body_ranges, version, timestamp) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?)", r.canvasKey(), r.authorKey(), r.title(), r.body(),
                BodyRange.serialize(r.bodyRanges()), r.version(), System.currentTimeMillis());
    }

    /**
     * All versions of the canvas, oldest first.
     */
    public List<CanvasEntryDbRecord> getEntries(CanvasKey canvasKey) {
        return query("SELECT * FROM canvas_entries WHERE canvas_key = ? ORDER BY version, rowid",
                CanvasEntryData::map, canvasKey);
    }

    public CanvasEntryDbRecord getLatestEntry(CanvasKey canvasKey) {
        return queryOne("SELECT * FROM canvas_entries WHERE canvas_key = ? ORDER BY version DESC, rowid DESC LIMIT 1",
                CanvasEntryData::map, canvasKey);
    }

    private static CanvasEntryDbRecord map(ResultSet rs) throws SQLException {
        return new CanvasEntryDbRecord(key(rs, "canvas_key", CanvasKey::new), key(rs, "author_key", RecipientKey::new),
                rs.getString("title"), rs.getString("body"), BodyRange.deserialize(rs.getString("body_ranges")),
                rs.getInt("version"), rs.getLong("timestamp"));
    }
}
