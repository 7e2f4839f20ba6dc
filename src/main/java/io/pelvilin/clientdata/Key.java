package io.pelvilin.clientdata;

/**
 * A database key: every *Key record wraps the String stored in its table's id column.
 */
public interface Key {
    String value();
}
