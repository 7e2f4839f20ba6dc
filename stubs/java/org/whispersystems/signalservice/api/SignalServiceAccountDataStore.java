// Stands in for libsignal-service's SignalServiceAccountDataStore: libsignal's stores for one identity (ACI or PNI).
package org.whispersystems.signalservice.api;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.groups.state.SenderKeyStore;
import org.signal.libsignal.protocol.state.IdentityKeyStore;
import org.signal.libsignal.protocol.state.KyberPreKeyStore;
import org.signal.libsignal.protocol.state.PreKeyStore;
import org.signal.libsignal.protocol.state.SessionStore;
import org.signal.libsignal.protocol.state.SignedPreKeyStore;

public interface SignalServiceAccountDataStore extends IdentityKeyStore, SessionStore, PreKeyStore, SignedPreKeyStore,
        KyberPreKeyStore, SenderKeyStore {

    void archiveSession(SignalProtocolAddress address);

    Set<SignalProtocolAddress> getSenderKeySharedWith(UUID distributionId);

    void markSenderKeySharedWith(UUID distributionId, Collection<SignalProtocolAddress> addresses);

    void clearSenderKeySharedWith(Collection<SignalProtocolAddress> addresses);
}
