/*
 * Creates, versions, lists and deletes canvases stored per channel. An update never overwrites: it
 * appends an entry authored by the current account's recipient, numbered one above the latest
 * version. History is looked up by the canvas's random identifier within a channel.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.canvas.CanvasEntryDbRecord;
import io.pelvilin.clientdata.canvas.CanvasKey;
import io.pelvilin.clientdata.canvas.CreateCanvasRequest;
import io.pelvilin.clientdata.canvas.InsertCanvasEntryRequest;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.equation.model.UpdateCanvasRequest;
import java.util.List;
import java.util.UUID;

// Canvases of a conversation; every update is kept as the canvas's next version.
public class CanvasService {

    private final EquationManager eq;
    private final SqliteStorageBean db;

    public CanvasService(EquationManager eq, SqliteStorageBean db) {
        this.eq = eq;
        this.db = db;
    }

    /**
     * A random UUID string becomes the canvas identifier that getCanvasHistory matches on. The
     * record is read back by its new key.
     */
    public CanvasDbRecord createCanvas(ChannelKey channelKey) {
        return db.getCanvasData().findByKey(db.getCanvasData().createCanvas(new CreateCanvasRequest(channelKey, UUID.randomUUID().toString())));
    }

    /**
     * Synchronized so that two updates through this instance cannot read the same latest version
     * and both store the same next one. For example, a latest version of 3 gives entry 4, and a
     * canvas with no entries gets 1.
     */
    public synchronized CanvasDbRecord updateCanvas(UpdateCanvasRequest r) {
        CanvasDbRecord c = db.getCanvasData().findByKey(r.canvasKey());
        if (c == null) {
            throw new IllegalArgumentException("No canvas " + r.canvasKey());
        }
        // Null body ranges are stored as an empty list. The canvas is then reread so the returned
        // record includes the new latest entry.
        db.getCanvasEntryData().insertCanvasEntry(new InsertCanvasEntryRequest(c.key(), eq.getAccount().getUser().recipient().key(),
                r.title(), r.content(), r.bodyRanges() == null ? List.of() : r.bodyRanges(),
                c.latestEntry() == null ? 1 : c.latestEntry().version() + 1));
        return db.getCanvasData().findByKey(c.key());
    }

    public List<CanvasDbRecord> getCanvasListByChannel(ChannelKey channelKey) {
        return db.getCanvasData().getByChannel(channelKey);
    }

    public List<CanvasEntryDbRecord> getCanvasHistory(ChannelKey channelKey, String identifier) {
        // Uses the first canvas in the channel whose identifier matches, and returns an empty list
        // when none does.
        return getCanvasListByChannel(channelKey).stream().filter(c -> c.identifier().equals(identifier)).findFirst()
                .map(c -> db.getCanvasEntryData().getEntries(c.key())).orElse(List.of());
    }

    public boolean deleteCanvas(CanvasKey canvasKey) {
        return db.getCanvasData().deleteCanvas(canvasKey);
    }
}
