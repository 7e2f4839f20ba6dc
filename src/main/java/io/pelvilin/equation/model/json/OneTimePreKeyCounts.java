package io.pelvilin.equation.model.json;

/**
 * Counts of one-time EC and Kyber prekeys, read through getEcCount() and getKyberCount().
 */
public record OneTimePreKeyCounts(int getEcCount, int getKyberCount) {
}
