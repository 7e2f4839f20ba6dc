/*
 * One stored version of a canvas; its body ranges are kept as delimited text in one column.
 */
package io.pelvilin.clientdata.canvas;

import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.recipient.RecipientKey;
import java.util.List;

public record CanvasEntryDbRecord(CanvasKey canvasKey, RecipientKey authorKey, String title, String body,
        List<BodyRange> bodyRanges, int version) {
}
