package io.pelvilin.equation.net;

import io.pelvilin.equation.internal.LockImpl;
import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;
import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.api.SignalServiceDataStore;
import org.whispersystems.signalservice.api.crypto.ContentHint;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccessPair;
import org.whispersystems.signalservice.api.crypto.UntrustedIdentityException;
import org.whispersystems.signalservice.api.messages.SendMessageResult;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

/** Builds and encrypts like SignalSender but posts nothing and answers success (config {@code senderTestMode}). */
public class DummySignalSender extends SignalSender {

    private static final Logger LOG = Logger.getLogger(DummySignalSender.class.getName());

    public DummySignalSender(NetworkAPI networkAPI, CredentialsProvider credentialsProvider, SignalServiceDataStore dataStore, LockImpl lock) {
        super(networkAPI, credentialsProvider, dataStore, lock);
    }

    @Override
    protected SendMessageResult sendContent(SignalServiceAddress address, Optional<UnidentifiedAccessPair> access,
            SignalServiceProtos.Content content, long timestamp, ContentHint hint, boolean urgent, byte[] groupId)
            throws UntrustedIdentityException {
        try {
            super.sendContent(address, access, content, timestamp, hint, urgent, groupId);
        } catch (IOException ex) {
            LOG.info("Test sender: no session or devices for " + address.getServiceId() + " (" + ex.getMessage() + "), not sent");
        }
        return SendMessageResult.success(address);
    }

    @Override
    protected void post(ServiceId destination, List<NetworkAPI.OutgoingMessage> messages, long timestamp, boolean urgent, byte[] accessKey) {
        LOG.info("Test sender: not posting " + messages.size() + " message(s) to " + destination);
    }
}
