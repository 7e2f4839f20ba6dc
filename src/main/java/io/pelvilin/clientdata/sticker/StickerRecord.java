/*
 * A record with no components, so it holds no data and every instance equals every other.
 */
package io.pelvilin.clientdata.sticker;

public record StickerRecord() {
}
