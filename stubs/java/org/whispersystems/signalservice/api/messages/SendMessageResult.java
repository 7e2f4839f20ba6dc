// Stands in for libsignal-service's SendMessageResult: the outcome of sending to one recipient.
package org.whispersystems.signalservice.api.messages;

import org.signal.libsignal.protocol.IdentityKey;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;

public final class SendMessageResult {

    public static final class IdentityFailure {

        private final IdentityKey identityKey;

        public IdentityFailure(IdentityKey identityKey) {
            this.identityKey = identityKey;
        }

        public IdentityKey getIdentityKey() {
            return identityKey;
        }
    }

    private final SignalServiceAddress address;
    private final boolean success;
    private final boolean networkFailure;
    private final boolean unregisteredFailure;
    private final IdentityFailure identityFailure;

    private SendMessageResult(SignalServiceAddress address, boolean success, boolean networkFailure,
            boolean unregisteredFailure, IdentityFailure identityFailure) {
        this.address = address;
        this.success = success;
        this.networkFailure = networkFailure;
        this.unregisteredFailure = unregisteredFailure;
        this.identityFailure = identityFailure;
    }

    public static SendMessageResult success(SignalServiceAddress address) {
        return new SendMessageResult(address, true, false, false, null);
    }

    public static SendMessageResult networkFailure(SignalServiceAddress address) {
        return new SendMessageResult(address, false, true, false, null);
    }

    public static SendMessageResult unregisteredFailure(SignalServiceAddress address) {
        return new SendMessageResult(address, false, false, true, null);
    }

    public static SendMessageResult identityFailure(SignalServiceAddress address, IdentityKey identityKey) {
        return new SendMessageResult(address, false, false, false, new IdentityFailure(identityKey));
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

    public boolean isUnregisteredFailure() {
        return unregisteredFailure;
    }

    public IdentityFailure getIdentityFailure() {
        return identityFailure;
    }

    @Override
    public String toString() {
        return "SendMessageResult[" + address + ", success=" + success + ", network=" + networkFailure
                + ", unregistered=" + unregisteredFailure + ", identity=" + (identityFailure != null) + "]";
    }
}
