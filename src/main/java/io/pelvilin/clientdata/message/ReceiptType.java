package io.pelvilin.clientdata.message;

/**
 * Delivery state of a message, in increasing order; the code (getV) of DELIVERY, READ and VIEWED is the proto
 * ReceiptMessage.Type number + 1.
 */
public enum ReceiptType {
    NONE, SENT, DELIVERY, READ, VIEWED;

    public int getV() {
        return ordinal() - 1;
    }

    public static ReceiptType valueOf(int v) {
        return values()[v + 1];
    }
}
