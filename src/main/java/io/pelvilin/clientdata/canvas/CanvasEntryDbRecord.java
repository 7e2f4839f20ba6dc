package io.pelvilin.clientdata.canvas;

import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.recipient.RecipientKey;
import java.util.List;

/**
 * One version of a canvas.
 */
public record CanvasEntryDbRecord(CanvasKey canvasKey, RecipientKey authorKey, String title, String body,
        List<BodyRange> bodyRanges, int version, long timestamp) {
}
