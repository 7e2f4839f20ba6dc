package io.pelvilin.clientdata.keyvalue;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.UUID;

/** The account's username link: entropy (the key of the encrypted username), its server id and the QR color. */
public record UsernameLink(byte[] entropy, UUID serverId, int color) {

    public String getLink() {
        ByteBuffer bb = ByteBuffer.allocate(entropy.length + 16).put(entropy)
                .putLong(serverId.getMostSignificantBits()).putLong(serverId.getLeastSignificantBits());
        return "https://signal.me/#eu/" + Base64.getUrlEncoder().withoutPadding().encodeToString(bb.array());
    }

    public byte[] getEntropy() {
        return entropy;
    }

    public UUID getServerId() {
        return serverId;
    }

    public int getColor() {
        return color;
    }
}
