package io.pelvilin.clientdata.sticker;

public record StickerRecord(String packId, int stickerId, String emoji) {
}
