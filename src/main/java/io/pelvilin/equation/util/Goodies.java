package io.pelvilin.equation.util;

public class Goodies {

    /** A log-safe hint of secret bytes: length and the first two bytes only. */
    public static String obfuscate(byte[] b) {
        if (b == null) {
            return "null";
        }
        return b.length < 2 ? "[" + b.length + " bytes]" : String.format("[%02x%02x.. %d bytes]", b[0], b[1], b.length);
    }
}
