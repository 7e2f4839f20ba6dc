/*
 * Appends canvas entries with INSERT OR REPLACE, writing columns named after the request's
 * components, and lists one canvas's entries oldest version first.
 */
package io.pelvilin.clientdata.canvas;

import io.pelvilin.clientdata.DataAccess;
import io.pelvilin.clientdata.SqliteStorageBean;
import java.util.List;

public class CanvasEntryData extends DataAccess {

    public CanvasEntryData(SqliteStorageBean bean) {
        super(bean);
    }

    public void insertCanvasEntry(InsertCanvasEntryRequest r) {
        insert("canvasEntries", r);
    }

    public List<CanvasEntryDbRecord> getEntries(CanvasKey canvasKey) {
        return all(CanvasEntryDbRecord.class, "canvasEntries WHERE canvasKey = ? ORDER BY version", canvasKey);
    }
}
