package io.pelvilin.equation.groups;

/** The Authorization header value for group requests. */
public record GroupsV2AuthorizationString(String header) {

    @Override
    public String toString() {
        return header;
    }
}
