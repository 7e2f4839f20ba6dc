/*
 * Receipt protocol choice; DEFAULT is the only value defined.
 */
package io.pelvilin.clientdata.message;

public enum ReceiptProtocol {
    DEFAULT
}
