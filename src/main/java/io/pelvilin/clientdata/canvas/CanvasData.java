package io.pelvilin.clientdata.canvas;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.channel.ChannelKey;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class CanvasData extends DataAccess {

    public CanvasData(SqliteStorageBean bean) {
        super(bean);
    }

    public CanvasKey createCanvas(CreateCanvasRequest request) {
        CanvasKey key = new CanvasKey();
        update("INSERT INTO canvases (id, channel_key, identifier) VALUES (?, ?, ?)", key, request.channelKey(),
                request.identifier());
        return key;
    }

    public CanvasDbRecord findByKey(CanvasKey key) {
        return queryOne("SELECT * FROM canvases WHERE id = ?", this::map, key);
    }

    public List<CanvasDbRecord> getByChannel(ChannelKey channelKey) {
        return query("SELECT * FROM canvases WHERE channel_key = ? ORDER BY rowid", this::map, channelKey);
    }

    /**
     * Deletes the canvas and all its versions; false when there was no such canvas.
     */
    public boolean deleteCanvas(CanvasKey key) {
        synchronized (bean) {
            update("DELETE FROM canvas_entries WHERE canvas_key = ?", key);
            return update("DELETE FROM canvases WHERE id = ?", key) > 0;
        }
    }

    private CanvasDbRecord map(ResultSet rs) throws SQLException {
        CanvasKey key = key(rs, "id", CanvasKey::new);
        return new CanvasDbRecord(key, key(rs, "channel_key", ChannelKey::new), rs.getString("identifier"),
                bean.getCanvasEntryData().getLatestEntry(key));
    }
}
