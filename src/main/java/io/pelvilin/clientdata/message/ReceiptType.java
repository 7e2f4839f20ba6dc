package io.pelvilin.clientdata.message;

/**
 * Delivery state of a message, in increasing order (compareTo is used to ignore downgrades).
 * The code of DELIVERY, READ and VIEWED is the proto ReceiptMessage.Type number + 1.
 */
public enum ReceiptType {
    NONE(-1), SENT(0), DELIVERY(1), READ(2), VIEWED(3);

    private final int v;

    ReceiptType(int v) {
        this.v = v;
    }

    public int getV() {
        return v;
    }

    public static ReceiptType valueOf(int v) {
        for (ReceiptType t : values()) {
            if (t.v == v) {
                return t;
            }
        }
        throw new IllegalArgumentException("Unknown receipt type " + v);
    }
}
