/*
 * Identifier types that are stored as their string value; serialize returns that same string.
 */
package io.pelvilin.clientdata;

public interface Key {
    String value();

    default String serialize() {
        return value();
    }
}
