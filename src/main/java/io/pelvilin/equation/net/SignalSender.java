package io.pelvilin.equation.net;

import com.google.protobuf.ByteString;
import io.pelvilin.equation.AttachmentUtil;
import io.pelvilin.equation.WaveStore;
import io.pelvilin.equation.attachment.SignalServiceAttachmentPointer;
import io.pelvilin.equation.attachment.SignalServiceAttachmentStream;
import io.pelvilin.equation.internal.LockImpl;
import io.pelvilin.equation.signal.MySignalCipher;
import io.pelvilin.equation.util.UnidentifiedAccessUtil;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.signal.libsignal.metadata.SealedSessionCipher;
import org.signal.libsignal.metadata.certificate.InvalidCertificateException;
import org.signal.libsignal.metadata.certificate.SenderCertificate;
import org.signal.libsignal.metadata.protocol.UnidentifiedSenderMessageContent;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.InvalidRegistrationIdException;
import org.signal.libsignal.protocol.NoSessionException;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.SessionBuilder;
import org.signal.libsignal.protocol.SessionCipher;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.groups.GroupCipher;
import org.signal.libsignal.protocol.groups.GroupSessionBuilder;
import org.signal.libsignal.protocol.message.CiphertextMessage;
import org.signal.libsignal.protocol.message.SenderKeyDistributionMessage;
import org.signal.libsignal.protocol.state.PreKeyBundle;
import org.whispersystems.signalservice.api.SignalServiceDataStore;
import org.whispersystems.signalservice.api.crypto.ContentHint;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccess;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccessPair;
import org.whispersystems.signalservice.api.crypto.UntrustedIdentityException;
import org.whispersystems.signalservice.api.messages.SendMessageResult;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.SignalServiceProtos;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Content;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Envelope;

/**
 * Encrypts Content per destination device with libsignal and hands the envelopes to the service. Sessions come from
 * the peer's prekey bundles when there are none. Content is padded as MySignalCipher expects.
 */
public class SignalSender {

    private static final Logger LOG = Logger.getLogger(SignalSender.class.getName());
    private static final int MAX_ATTEMPTS = 4;

    protected final NetworkAPI networkAPI;
    protected final CredentialsProvider credentialsProvider;
    protected final WaveStore store;
    protected final LockImpl lock;
    private volatile boolean halted;

    public SignalSender(NetworkAPI networkAPI, CredentialsProvider credentialsProvider, SignalServiceDataStore dataStore, LockImpl lock) {
        this.networkAPI = networkAPI;
        this.credentialsProvider = credentialsProvider;
        this.store = (WaveStore) dataStore.aci();
        this.lock = lock;
    }

    public void halt() {
        halted = true;
    }

    public SendMessageResult sendDataMessage(SignalServiceAddress address, Optional<UnidentifiedAccessPair> access, ContentHint hint,
            SignalServiceProtos.DataMessage.Builder builder, boolean urgent, boolean includePniSignature,
            SignalServiceProtos.EditMessage editMessage) throws IOException, UntrustedIdentityException {
        if (store.useAW()) {
            builder.setSupportsAW(true);
        }
        SignalServiceProtos.DataMessage message = builder.build();
        Content.Builder content = Content.newBuilder();
        if (editMessage != null) {
            content.setEditMessage(editMessage.toBuilder().setDataMessage(message));
        } else {
            content.setDataMessage(message);
        }
        long timestamp = message.getTimestamp();
        if (isSelf(address.getServiceId())) {
            return sendSentTranscript(address.getServiceId(), timestamp, message, editMessage == null ? null : content.getEditMessage());
        }
        SendMessageResult result = sendContent(address, access, content.build(), timestamp, hint, urgent, null);
        if (result.isSuccess()) {
            sendSentTranscript(address.getServiceId(), timestamp, message, editMessage == null ? null : content.getEditMessage());
        }
        return result;
    }

    public SendMessageResult sendSyncMessage(SignalServiceProtos.SyncMessage syncMessage) throws IOException {
        Content content = Content.newBuilder().setSyncMessage(syncMessage).build();
        try {
            return sendContent(new SignalServiceAddress(credentialsProvider.getAci()), Optional.empty(), content,
                    System.currentTimeMillis(), ContentHint.IMPLICIT, false, null);
        } catch (UntrustedIdentityException ex) {
            throw new IOException(ex);
        }
    }

    public void sendReceipt(SignalServiceAddress address, Optional<UnidentifiedAccessPair> access, SignalServiceProtos.ReceiptMessage receipt,
            SignalServiceProtos.SyncMessage syncMessage, boolean urgent) throws IOException {
        try {
            sendContent(address, access, Content.newBuilder().setReceiptMessage(receipt).build(), System.currentTimeMillis(),
                    ContentHint.IMPLICIT, urgent, null);
        } catch (UntrustedIdentityException ex) {
            throw new IOException(ex);
        }
        if (syncMessage != null) {
            sendSyncMessage(syncMessage);
        }
    }

    public void sendNullMessage(SignalServiceAddress address) {
        Content content = Content.newBuilder().setNullMessage(SignalServiceProtos.NullMessage.newBuilder()
                .setPadding(ByteString.copyFrom(new byte[16]))).build();
        try {
            sendContent(address, Optional.empty(), content, System.currentTimeMillis(), ContentHint.IMPLICIT, false, null);
        } catch (IOException | UntrustedIdentityException ex) {
            LOG.log(Level.WARNING, "Could not send null message to " + address.getServiceId(), ex);
        }
    }

    public void sendCallMessage(SignalServiceAddress address, Optional<UnidentifiedAccessPair> access, SignalServiceProtos.CallMessage callMessage)
            throws IOException, UntrustedIdentityException {
        sendContent(address, access, Content.newBuilder().setCallMessage(callMessage).build(), System.currentTimeMillis(),
                ContentHint.DEFAULT, true, null);
    }

    /** Legacy group send: the same Content encrypted for every member device, then a sync transcript. */
    public List<SendMessageResult> sendGroupDataMessage(Optional<byte[]> groupId, List<SignalServiceAddress> recipients,
            List<Optional<UnidentifiedAccessPair>> access, boolean isRecipientUpdate, ContentHint hint,
            SignalServiceProtos.DataMessage message, Consumer<SendMessageResult> partialListener, BooleanSupplier canceled,
            boolean urgent) throws IOException {
        if (store.useAW() && !message.getSupportsAW()) {
            message = message.toBuilder().setSupportsAW(true).build();
        }
        Content content = Content.newBuilder().setDataMessage(message).build();
        List<SendMessageResult> results = new ArrayList<>();
        for (int i = 0; i < recipients.size(); i++) {
            SignalServiceAddress recipient = recipients.get(i);
            if (isSelf(recipient.getServiceId()) || (canceled != null && canceled.getAsBoolean())) {
                continue;
            }
            Optional<UnidentifiedAccessPair> uap = i < access.size() ? access.get(i) : Optional.empty();
            SendMessageResult result = sendSafely(recipient, uap, content, message.getTimestamp(), hint, urgent, groupId.orElse(null));
            results.add(result);
            if (partialListener != null) {
                partialListener.accept(result);
            }
        }
        SendMessageResult sync = sendSentTranscript(null, message.getTimestamp(), message, null);
        if (results.isEmpty()) {
            results.add(sync);
        }
        return results;
    }

    /**
     * Sender-key group send: members lacking our sender key get a SenderKeyDistributionMessage first, then the Content is
     * encrypted once with the group cipher and sealed for every member device. Without a sender certificate this falls
     * back to the per-member fan-out.
     */
    public List<SendMessageResult> sendGroupMessage(UUID distributionId, Optional<byte[]> groupId, List<SignalServiceAddress> recipients,
            List<UnidentifiedAccess> access, boolean isRecipientUpdate, ContentHint hint, SignalServiceProtos.DataMessage message,
            boolean urgent, boolean story, SignalServiceProtos.EditMessage editMessage, SignalServiceProtos.CallMessage callMessage)
            throws IOException, NoSessionException, UntrustedIdentityException, InvalidKeyException, InvalidRegistrationIdException {
        Content.Builder builder = Content.newBuilder();
        if (callMessage != null) {
            builder.setCallMessage(callMessage);
        } else {
            if (store.useAW() && !message.getSupportsAW()) {
                message = message.toBuilder().setSupportsAW(true).build();
            }
            if (editMessage != null) {
                builder.setEditMessage(editMessage.toBuilder().setDataMessage(message));
            } else {
                builder.setDataMessage(message);
            }
        }
        Content content = builder.build();
        long timestamp = message != null ? message.getTimestamp() : System.currentTimeMillis();
        SenderCertificate certificate = senderCertificate();
        List<SendMessageResult> results = new ArrayList<>();
        if (certificate == null || access.size() < recipients.size()) {
            LOG.info("No sealed sender access, group send falls back to fan-out");
            for (SignalServiceAddress recipient : recipients) {
                if (!isSelf(recipient.getServiceId())) {
                    results.add(sendSafely(recipient, Optional.empty(), content, timestamp, hint, urgent, groupId.orElse(null)));
                }
            }
        } else {
            SignalProtocolAddress self = new SignalProtocolAddress(credentialsProvider.getAci(), credentialsProvider.getDeviceId());
            SenderKeyDistributionMessage skdm;
            CiphertextMessage groupMessage;
            try (LockImpl.Held held = lock.acquire()) {
                skdm = new GroupSessionBuilder(store).create(self, distributionId);
                groupMessage = new GroupCipher(store, self).encrypt(distributionId, MySignalCipher.pad(content.toByteArray()));
            }
            UnidentifiedSenderMessageContent usmc = new UnidentifiedSenderMessageContent(groupMessage, certificate, hint.getType(), groupId);
            Content skdmContent = Content.newBuilder().setSenderKeyDistributionMessage(ByteString.copyFrom(skdm.serialize())).build();
            Set<SignalProtocolAddress> sharedWith = store.getSenderKeySharedWith(distributionId);
            for (int i = 0; i < recipients.size(); i++) {
                SignalServiceAddress recipient = recipients.get(i);
                if (!isSelf(recipient.getServiceId())) {
                    results.add(sendWithSenderKey(recipient, access.get(i), distributionId, sharedWith, skdmContent, usmc, timestamp, urgent));
                }
            }
        }
        if (callMessage == null) {
            sendSentTranscript(null, timestamp, message, editMessage == null ? null : content.getEditMessage());
        }
        return results;
    }

    public SignalServiceAttachmentPointer uploadAttachment(SignalServiceAttachmentStream stream) throws IOException {
        return AttachmentUtil.uploadAttachment(stream, networkAPI);
    }

    /** Sends our sender key to the member's devices that lack it, then the sender-key message sealed per device. */
    private SendMessageResult sendWithSenderKey(SignalServiceAddress recipient, UnidentifiedAccess access, UUID distributionId,
            Set<SignalProtocolAddress> sharedWith, Content skdmContent, UnidentifiedSenderMessageContent usmc, long timestamp, boolean urgent) {
        try {
            ServiceId serviceId = recipient.getServiceId();
            List<SignalProtocolAddress> devices = addresses(serviceId, ensureSessions(serviceId));
            if (!sharedWith.containsAll(devices)) {
                SendMessageResult r = sendContent(recipient, Optional.of(new UnidentifiedAccessPair(access, null)), skdmContent,
                        timestamp, ContentHint.IMPLICIT, false, null);
                if (!r.isSuccess()) {
                    return r;
                }
                devices = addresses(serviceId, sessionDevices(serviceId));
                store.markSenderKeySharedWith(distributionId, devices);
            }
            List<NetworkAPI.OutgoingMessage> messages = new ArrayList<>();
            try (LockImpl.Held held = lock.acquire()) {
                SealedSessionCipher cipher = sealedCipher();
                for (SignalProtocolAddress spa : devices) {
                    messages.add(new NetworkAPI.OutgoingMessage(Envelope.Type.UNIDENTIFIED_SENDER_VALUE, spa.getDeviceId(),
                            cipher.getRemoteRegistrationId(spa), cipher.encrypt(spa, usmc)));
                }
            }
            post(recipient.getServiceId(), messages, timestamp, urgent, access.getUnidentifiedAccessKey());
            return SendMessageResult.success(recipient);
        } catch (Exception ex) {
            LOG.log(Level.WARNING, "Sender-key send to " + recipient.getServiceId() + " failed", ex);
            return SendMessageResult.networkFailure(recipient);
        }
    }

    private SendMessageResult sendSafely(SignalServiceAddress recipient, Optional<UnidentifiedAccessPair> access, Content content,
            long timestamp, ContentHint hint, boolean urgent, byte[] groupId) {
        try {
            return sendContent(recipient, access, content, timestamp, hint, urgent, groupId);
        } catch (UntrustedIdentityException ex) {
            return SendMessageResult.identityFailure(recipient, ex.getIdentityKey());
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Send to " + recipient.getServiceId() + " failed", ex);
            return SendMessageResult.networkFailure(recipient);
        }
    }

    private SendMessageResult sendSentTranscript(ServiceId destination, long timestamp, SignalServiceProtos.DataMessage message,
            SignalServiceProtos.EditMessage editMessage) throws IOException {
        SignalServiceProtos.SyncMessage.Sent.Builder sent = SignalServiceProtos.SyncMessage.Sent.newBuilder().setTimestamp(timestamp);
        if (destination != null) {
            sent.setDestinationServiceId(destination.toServiceIdString());
        }
        if (editMessage != null) {
            sent.setEditMessage(editMessage);
        } else if (message != null) {
            sent.setMessage(message);
        }
        if (message != null && message.getExpireTimer() > 0) {
            sent.setExpirationStartTimestamp(System.currentTimeMillis());
        }
        return sendSyncMessage(SignalServiceProtos.SyncMessage.newBuilder().setSent(sent).build());
    }

    /** Encrypts the Content for every device of the destination and posts it, repairing the device list on 409/410. */
    protected SendMessageResult sendContent(SignalServiceAddress address, Optional<UnidentifiedAccessPair> access, Content content,
            long timestamp, ContentHint hint, boolean urgent, byte[] groupId) throws IOException, UntrustedIdentityException {
        if (halted) {
            throw new IOException("SignalSender halted");
        }
        ServiceId destination = address.getServiceId();
        UnidentifiedAccess ua = access == null ? null : access.flatMap(UnidentifiedAccessPair::getTargetUnidentifiedAccess).orElse(null);
        byte[] padded = MySignalCipher.pad(content.toByteArray());
        for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
            List<Integer> devices = ensureSessions(destination);
            if (devices.isEmpty()) {
                LOG.fine("No other devices for " + destination + ", nothing to send");
                return SendMessageResult.success(address);
            }
            List<NetworkAPI.OutgoingMessage> messages = encrypt(destination, devices, padded, ua, hint, groupId);
            try {
                post(destination, messages, timestamp, urgent, ua == null ? null : ua.getUnidentifiedAccessKey());
                return SendMessageResult.success(address);
            } catch (NetworkAPI.MismatchedDevicesException ex) {
                LOG.info("Mismatched devices for " + destination + ": missing " + ex.missingDevices() + ", extra " + ex.extraDevices());
                for (int device : ex.extraDevices()) {
                    store.deleteSession(new SignalProtocolAddress(destination, device));
                }
                for (int device : ex.missingDevices()) {
                    fetchAndProcessBundles(destination, device);
                }
            } catch (NetworkAPI.StaleDevicesException ex) {
                LOG.info("Stale devices for " + destination + ": " + ex.staleDevices());
                for (int device : ex.staleDevices()) {
                    store.archiveSession(new SignalProtocolAddress(destination, device));
                }
            }
        }
        throw new IOException("Could not send to " + destination + " after " + MAX_ATTEMPTS + " attempts");
    }

    protected void post(ServiceId destination, List<NetworkAPI.OutgoingMessage> messages, long timestamp, boolean urgent, byte[] accessKey)
            throws IOException {
        networkAPI.sendMessages(destination, messages, timestamp, false, urgent, accessKey);
    }

    private List<NetworkAPI.OutgoingMessage> encrypt(ServiceId destination, List<Integer> devices, byte[] padded, UnidentifiedAccess ua,
            ContentHint hint, byte[] groupId) throws IOException, UntrustedIdentityException {
        List<NetworkAPI.OutgoingMessage> answer = new ArrayList<>();
        try (LockImpl.Held held = lock.acquire()) {
            for (int device : devices) {
                SignalProtocolAddress spa = new SignalProtocolAddress(destination, device);
                SessionCipher cipher = new SessionCipher(store, spa);
                CiphertextMessage message = cipher.encrypt(padded);
                if (ua != null) {
                    UnidentifiedSenderMessageContent usmc = new UnidentifiedSenderMessageContent(message,
                            ua.getUnidentifiedCertificate(), hint.getType(), Optional.ofNullable(groupId));
                    answer.add(new NetworkAPI.OutgoingMessage(Envelope.Type.UNIDENTIFIED_SENDER_VALUE, device,
                            cipher.getRemoteRegistrationId(), sealedCipher().encrypt(spa, usmc)));
                } else {
                    int type = message.getType() == CiphertextMessage.PREKEY_TYPE ? Envelope.Type.PREKEY_BUNDLE_VALUE
                            : Envelope.Type.CIPHERTEXT_VALUE;
                    answer.add(new NetworkAPI.OutgoingMessage(type, device, cipher.getRemoteRegistrationId(), message.serialize()));
                }
            }
        } catch (NoSessionException | InvalidKeyException ex) {
            throw new IOException(ex);
        } catch (org.signal.libsignal.protocol.UntrustedIdentityException ex) {
            throw new UntrustedIdentityException("Untrusted identity", destination.toServiceIdString(), null);
        }
        return answer;
    }

    /** Device ids to send to: for ourselves the other registered devices, for others the devices we have sessions with. */
    private List<Integer> ensureSessions(ServiceId destination) throws IOException, UntrustedIdentityException {
        if (isSelf(destination)) {
            List<Integer> answer = new ArrayList<>(networkAPI.getDeviceIds(destination));
            answer.remove(Integer.valueOf(credentialsProvider.getDeviceId()));
            for (int device : answer) {
                if (!store.containsSession(new SignalProtocolAddress(destination, device))) {
                    fetchAndProcessBundles(destination, device);
                }
            }
            return answer;
        }
        List<Integer> answer = sessionDevices(destination);
        if (answer.isEmpty()) {
            fetchAndProcessBundles(destination, 0);
            answer = sessionDevices(destination);
        }
        return answer;
    }

    private List<Integer> sessionDevices(ServiceId destination) {
        Set<Integer> answer = new HashSet<>(store.getSubDeviceSessions(destination.toServiceIdString()));
        if (store.containsSession(new SignalProtocolAddress(destination, 1))) {
            answer.add(1);
        }
        return answer.stream().sorted().toList();
    }

    private static List<SignalProtocolAddress> addresses(ServiceId destination, List<Integer> devices) {
        return devices.stream().map(d -> new SignalProtocolAddress(destination, d)).toList();
    }

    private void fetchAndProcessBundles(ServiceId destination, int device) throws IOException, UntrustedIdentityException {
        List<PreKeyBundle> bundles = networkAPI.getPreKeyBundles(destination, device);
        try (LockImpl.Held held = lock.acquire()) {
            for (PreKeyBundle bundle : bundles) {
                SignalProtocolAddress spa = new SignalProtocolAddress(destination, bundle.getDeviceId());
                new SessionBuilder(store, spa).process(bundle);
                LOG.info("Created session with " + spa);
            }
        } catch (InvalidKeyException ex) {
            throw new IOException(ex);
        } catch (org.signal.libsignal.protocol.UntrustedIdentityException ex) {
            throw new UntrustedIdentityException("Untrusted identity", destination.toServiceIdString(), null);
        }
    }

    private SealedSessionCipher sealedCipher() {
        return new SealedSessionCipher(store, credentialsProvider.getAci().getRawUUID(), null, credentialsProvider.getDeviceId());
    }

    private static SenderCertificate senderCertificate() {
        byte[] certificate = UnidentifiedAccessUtil.getSenderCertificate();
        try {
            return certificate == null ? null : new SenderCertificate(certificate);
        } catch (InvalidCertificateException ex) {
            LOG.log(Level.WARNING, "Invalid sender certificate", ex);
            return null;
        }
    }

    protected boolean isSelf(ServiceId serviceId) {
        return serviceId.equals(credentialsProvider.getAci());
    }
}
