/*
 * Small text helpers for logging.
 */
package io.pelvilin.equation.util;

public class Goodies {

    // log-safe hint of secret bytes
    public static String obfuscate(byte[] b) {
        // Bytes 0a ff of a 32-byte key give "[0aff.. 32 bytes]". Shorter arrays show only their
        // length.
        return b == null ? "null" : b.length < 2 ? "[" + b.length + " bytes]" : String.format("[%02x%02x.. %d bytes]", b[0], b[1], b.length);
    }
}
