package io.pelvilin.clientdata.sticker;

/**
 * A sticker pack (stickers are not supported yet by Equation).
 */
public record StickerPackRecord(String packId, String title) {
}
