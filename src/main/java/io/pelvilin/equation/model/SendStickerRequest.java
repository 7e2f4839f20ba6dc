package io.pelvilin.equation.model;

/**
 * Names one sticker by pack id, pack key and sticker id, plus an emoji.
 */
public record SendStickerRequest(String packId, String packKey, int stickerId, String emoji) {
}
