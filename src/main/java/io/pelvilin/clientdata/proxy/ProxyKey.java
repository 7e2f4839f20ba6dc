package io.pelvilin.clientdata.proxy;

import io.pelvilin.clientdata.Key;
import java.util.UUID;

public record ProxyKey(String value) implements Key {
    public ProxyKey() {
        this(UUID.randomUUID().toString());
    }

    public String serialize() {
        return value;
    }
}
