package io.pelvilin.equation.signal;

/** What one received envelope looked like, before decryption. */
public record MessageAnalysisEntry(long timestamp, long serverTimestamp, int type, String source, int sourceDevice,
        String destination, int size, boolean urgent) {
}
