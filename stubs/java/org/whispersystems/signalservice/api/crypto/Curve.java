// Stands in for libsignal-service's Curve helper: decodes a serialized Curve25519 public key with libsignal.
package org.whispersystems.signalservice.api.crypto;

import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.ecc.ECPublicKey;

public final class Curve {

    public static ECPublicKey decodePoint(byte[] bytes, int offset) throws InvalidKeyException {
        return new ECPublicKey(bytes, offset, bytes.length - offset);
    }
}
