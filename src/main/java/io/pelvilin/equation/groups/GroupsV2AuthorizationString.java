package io.pelvilin.equation.groups;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;
import org.signal.libsignal.zkgroup.auth.AuthCredentialPresentation;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;

/**
 * The Authorization header for group requests: the group's public params and an auth credential presentation.
 */
public final class GroupsV2AuthorizationString {

    private final String header;

    public GroupsV2AuthorizationString(GroupSecretParams groupSecretParams, AuthCredentialPresentation presentation) {
        HexFormat hex = HexFormat.of();
        String plain = hex.formatHex(groupSecretParams.getPublicParams().serialize()) + ":"
                + hex.formatHex(presentation.serialize());
        this.header = "Basic " + Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String toString() {
        return header;
    }
}
