// Stands in for libsignal-service's SendMessageResult: the outcome of sending to one recipient.
package org.whispersystems.signalservice.api.messages;

import org.signal.libsignal.protocol.IdentityKey;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;

public record SendMessageResult(SignalServiceAddress address, boolean success, boolean networkFailure,
        IdentityFailure identityFailure) {

    public record IdentityFailure(IdentityKey identityKey) {
    }

    public static SendMessageResult success(SignalServiceAddress address) {
        return new SendMessageResult(address, true, false, null);
    }

    public static SendMessageResult networkFailure(SignalServiceAddress address) {
        return new SendMessageResult(address, false, true, null);
    }

    public static SendMessageResult identityFailure(SignalServiceAddress address, IdentityKey identityKey) {
        return new SendMessageResult(address, false, false, new IdentityFailure(identityKey));
    }

    public SignalServiceAddress getAddress() {
        return address;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isNetworkFailure() {
        return networkFailure;
    }

    /**
     * Always false in this stub, whereas libsignal-service's SendMessageResult reports true for
     * unregistered-recipient results.
     */
    public boolean isUnregisteredFailure() {
        return false;
    }

    public IdentityFailure getIdentityFailure() {
        return identityFailure;
    }
}
