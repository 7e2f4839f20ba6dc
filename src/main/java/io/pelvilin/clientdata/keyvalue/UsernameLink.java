package io.pelvilin.clientdata.keyvalue;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.UUID;

/**
 * The account's username link: entropy (the key that encrypts the username), the server id under which the
 * encrypted username is stored, and the QR color.
 */
public class UsernameLink {

    private static final String LINK_BASE = "https://signal.me/#eu/";

    private final byte[] entropy;
    private final UUID serverId;
    private final int color;

    public UsernameLink(byte[] entropy, UUID serverId, int color) {
        this.entropy = entropy;
        this.serverId = serverId;
        this.color = color;
    }

    public String getLink() {
        ByteBuffer bb = ByteBuffer.allocate(entropy.length + 16)
                .put(entropy)
                .putLong(serverId.getMostSignificantBits())
                .putLong(serverId.getLeastSignificantBits());
        return LINK_BASE + Base64.getUrlEncoder().withoutPadding().encodeToString(bb.array());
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

    @Override
    public String toString() {
        return "UsernameLink[serverId=" + serverId + ", color=" + color + "]";
    }
}
