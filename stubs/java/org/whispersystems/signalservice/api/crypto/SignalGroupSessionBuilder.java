// Stands in for libsignal-service's SignalGroupSessionBuilder: libsignal's GroupSessionBuilder used under the store lock.
package org.whispersystems.signalservice.api.crypto;

import io.pelvilin.equation.internal.LockImpl;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.groups.GroupSessionBuilder;
import org.signal.libsignal.protocol.message.SenderKeyDistributionMessage;

public record SignalGroupSessionBuilder(LockImpl lock, GroupSessionBuilder builder) {

    public void process(SignalProtocolAddress sender, SenderKeyDistributionMessage message) {
        try (LockImpl.Held held = lock.acquire()) {
            builder.process(sender, message);
        }
    }
}
