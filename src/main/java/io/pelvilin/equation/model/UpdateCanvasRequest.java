package io.pelvilin.equation.model;

import io.pelvilin.clientdata.canvas.CanvasKey;
import io.pelvilin.clientdata.message.BodyRange;
import java.util.List;

/**
 * The new title, content and body ranges for the canvas with the given key.
 */
public record UpdateCanvasRequest(CanvasKey canvasKey, String title, String content, List<BodyRange> bodyRanges) {
}
