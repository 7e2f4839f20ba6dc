/*
 * A SignalSender whose sendContent reports success for every address, while post drops whatever it
 * is given. The lock, store and credentials go to the superclass unchanged.
 */
package io.pelvilin.equation.net;

import io.pelvilin.equation.internal.LockImpl;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.api.SignalServiceDataStore;
import org.whispersystems.signalservice.api.crypto.ContentHint;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccessPair;
import org.whispersystems.signalservice.api.crypto.UntrustedIdentityException;
import org.whispersystems.signalservice.api.messages.SendMessageResult;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Content;

// Builds and encrypts like SignalSender, posts nothing and answers success (config senderTestMode).
public class DummySignalSender extends SignalSender {

    public DummySignalSender(NetworkAPI networkAPI, CredentialsProvider credentialsProvider, SignalServiceDataStore dataStore, LockImpl lock) {
        super(networkAPI, credentialsProvider, dataStore, lock);
    }

    /**
     * An IOException from the real sendContent is swallowed and success is returned anyway;
     * UntrustedIdentityException still reaches the caller.
     */
    @Override
    protected SendMessageResult sendContent(SignalServiceAddress address, Optional<UnidentifiedAccessPair> access, Content content,
            long timestamp, ContentHint hint, boolean urgent, byte[] groupId) throws UntrustedIdentityException {
        try {
            super.sendContent(address, access, content, timestamp, hint, urgent, groupId);
        } catch (IOException ex) {
            // no session possible: nothing to encrypt for
        }
        return SendMessageResult.success(address);
    }

    /**
     * Empty, so any messages passed here are discarded.
     */
    @Override
    protected void post(ServiceId to, List<NetworkAPI.OutgoingMessage> messages, long timestamp, boolean urgent, byte[] accessKey) {
    }
}
