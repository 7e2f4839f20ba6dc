package io.pelvilin.equation.model.json;

public class OneTimePreKeyCounts {

    private int count;
    private int pqCount;

    public OneTimePreKeyCounts() {
    }

    public OneTimePreKeyCounts(int ecCount, int kyberCount) {
        this.count = ecCount;
        this.pqCount = kyberCount;
    }

    public int getEcCount() {
        return count;
    }

    public int getKyberCount() {
        return pqCount;
    }

    @Override
    public String toString() {
        return "OneTimePreKeyCounts[ec=" + count + ", kyber=" + pqCount + "]";
    }
}
