/*
 * Creates, finds and deletes canvases that belong to a channel in the canvases table. A canvas's
 * versioned entries live in canvasEntries and are removed together with it.
 */
package io.pelvilin.clientdata.canvas;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.channel.ChannelKey;
import java.util.List;

public class CanvasData extends DataAccess {

    public CanvasData(SqliteStorageBean bean) {
        super(bean);
    }

    public CanvasKey createCanvas(CreateCanvasRequest r) {
        CanvasKey key = new CanvasKey();
        // Positional insert: key, channel key, identifier.
        update("INSERT INTO canvases VALUES (?, ?, ?)", key, r.channelKey(), r.identifier());
        return key;
    }

    public CanvasDbRecord findByKey(CanvasKey key) {
        return one(CanvasDbRecord.class, "canvases WHERE key = ?", key);
    }

    public List<CanvasDbRecord> getByChannel(ChannelKey channelKey) {
        return all(CanvasDbRecord.class, "canvases WHERE channelKey = ?", channelKey);
    }

    /** Deletes the canvas and its versions; false when there was no such canvas. */
    public boolean deleteCanvas(CanvasKey key) {
        // Entries are deleted first so none remain for a missing canvas; the result depends only
        // on the second delete.
        update("DELETE FROM canvasEntries WHERE canvasKey = ?", key);
        return update("DELETE FROM canvases WHERE key = ?", key) > 0;
    }
}
