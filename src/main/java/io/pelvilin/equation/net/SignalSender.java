/*
 * Sends Signal Content to one or more recipients by encrypting it separately for each destination
 * device and posting the results through NetworkAPI. The central path is sendContent, which every
 * one-to-one send and most group sends go through: it finds or builds sessions from prekey
 * bundles, encrypts each device's copy (sealed when an access key is given), and retries after the
 * server reports wrong or stale devices. The sender-key group path encrypts once with a group
 * cipher and seals that ciphertext per device. Data messages are then mirrored to our own other
 * devices as a sync transcript. All use of the protocol store is guarded by the shared lock, and
 * halt makes later sends fail.
 */
package io.pelvilin.equation.net;

import com.google.protobuf.ByteString;
import io.pelvilin.equation.AttachmentUtil;
import io.pelvilin.equation.WaveStore;
import io.pelvilin.equation.attachment.SignalServiceAttachmentPointer;
import io.pelvilin.equation.attachment.SignalServiceAttachmentStream;
import io.pelvilin.equation.internal.LockImpl;
import io.pelvilin.equation.signal.MySignalCipher;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.signal.libsignal.metadata.SealedSessionCipher;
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
import org.signal.libsignal.protocol.state.PreKeyBundle;
import org.whispersystems.signalservice.api.SignalServiceDataStore;
import org.whispersystems.signalservice.api.crypto.ContentHint;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccess;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccessPair;
import org.whispersystems.signalservice.api.crypto.UntrustedIdentityException;
import org.whispersystems.signalservice.api.messages.SendMessageResult;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.SignalServiceProtos.CallMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Content;
import org.whispersystems.signalservice.internal.SignalServiceProtos.DataMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.EditMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Envelope;
import org.whispersystems.signalservice.internal.SignalServiceProtos.NullMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.ReceiptMessage;
import org.whispersystems.signalservice.internal.SignalServiceProtos.SyncMessage;

// Encrypts Content per destination device with libsignal (sessions from prekey bundles) and posts it.
public class SignalSender {

    private static final Logger LOG = Logger.getLogger(SignalSender.class.getName());

    private final NetworkAPI networkAPI;
    private final CredentialsProvider credentialsProvider;
    private final WaveStore store;
    /**
     * Held whenever session, group or sealed ciphers read or advance state in the store, and while
     * prekey bundles are turned into sessions.
     */
    private final LockImpl lock;
    /**
     * Volatile so a halt from another thread is seen. It is only checked at the start of
     * sendContent, so a send already past that check continues.
     */
    private volatile boolean halted;

    public SignalSender(NetworkAPI networkAPI, CredentialsProvider credentialsProvider, SignalServiceDataStore dataStore, LockImpl lock) {
        this.networkAPI = networkAPI;
        this.credentialsProvider = credentialsProvider;
        // The ACI side of the data store must be a WaveStore; anything else fails here with a
        // ClassCastException.
        this.store = (WaveStore) dataStore.aci();
        this.lock = lock;
    }

    public void halt() {
        halted = true;
    }

    /**
     * Sets the supportsAW flag when the store asks for it and the message lacks it. When an edit
     * is given, the DataMessage is nested inside the EditMessage instead of being set directly.
     */
    private Content.Builder wrap(DataMessage m, EditMessage edit) {
        if (store.useAW() && !m.getSupportsAW()) {
            m = m.toBuilder().setSupportsAW(true).build();
        }
        return edit != null ? Content.newBuilder().setEditMessage(edit.toBuilder().setDataMessage(m)) : Content.newBuilder().setDataMessage(m);
    }

    public SendMessageResult sendDataMessage(SignalServiceAddress address, Optional<UnidentifiedAccessPair> access, ContentHint hint,
            DataMessage.Builder builder, boolean urgent, boolean includePniSignature, EditMessage editMessage)
            throws IOException, UntrustedIdentityException {
        Content content = wrap(builder.build(), editMessage).build();
        ServiceId to = address.getServiceId();
        // A message to ourselves is not sent directly (r stays null). It only reaches our other
        // devices through the transcript, whose result is then returned.
        SendMessageResult r = isSelf(to) ? null : sendContent(address, access, content, builder.getTimestamp(), hint, urgent, null);
        // The transcript follows only a successful or skipped direct send. The recipient's result
        // wins over the sync result when both exist.
        if (r == null || r.isSuccess()) {
            SendMessageResult sync = transcript(to, builder.getTimestamp(), content);
            return r == null ? sync : r;
        }
        return r;
    }

    public SendMessageResult sendSyncMessage(SyncMessage syncMessage) throws IOException {
        // Addressed to our own ACI, so sendContent targets our other registered devices. It
        // reports success without posting when there are none.
        return send(new SignalServiceAddress(credentialsProvider.getAci()), Optional.empty(),
                Content.newBuilder().setSyncMessage(syncMessage).build(), ContentHint.IMPLICIT, false);
    }

    public void sendReceipt(SignalServiceAddress address, Optional<UnidentifiedAccessPair> access, ReceiptMessage receipt,
            SyncMessage syncMessage, boolean urgent) throws IOException {
        send(address, access, Content.newBuilder().setReceiptMessage(receipt).build(), ContentHint.IMPLICIT, urgent);
        // The sync message goes out only after the receipt send returned without throwing.
        if (syncMessage != null) {
            sendSyncMessage(syncMessage);
        }
    }

    public void sendNullMessage(SignalServiceAddress address) {
        try {
            // The padding is 16 zero bytes. A failure, including an untrusted identity that send
            // wraps as an IOException, is logged and swallowed.
            send(address, Optional.empty(), Content.newBuilder().setNullMessage(NullMessage.newBuilder()
                    .setPadding(ByteString.copyFrom(new byte[16]))).build(), ContentHint.IMPLICIT, false);
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "null message not sent", ex);
        }
    }

    public void sendCallMessage(SignalServiceAddress address, Optional<UnidentifiedAccessPair> access, CallMessage callMessage)
            throws IOException, UntrustedIdentityException {
        send(address, access, Content.newBuilder().setCallMessage(callMessage).build(), ContentHint.DEFAULT, true);
    }

    // legacy group send: the Content encrypted for every member, then a sync transcript
    public List<SendMessageResult> sendGroupDataMessage(Optional<byte[]> groupId, List<SignalServiceAddress> recipients,
            List<Optional<UnidentifiedAccessPair>> access, boolean isRecipientUpdate, ContentHint hint, DataMessage message,
            Consumer<SendMessageResult> partialListener, BooleanSupplier canceled, boolean urgent) throws IOException {
        Content content = wrap(message, null).build();
        // Failures do not stop the loop; each one becomes a result for its recipient.
        List<SendMessageResult> results = sendToEach(recipients, access, content, message.getTimestamp(), hint, urgent, groupId.orElse(null));
        SendMessageResult sync = transcript(null, message.getTimestamp(), content);
        // When every recipient was ourselves or the list was empty, the transcript result is
        // returned so the list is never empty.
        if (results.isEmpty()) {
            results.add(sync);
        }
        return results;
    }

    // legacy group call message: the CallMessage sent to every member but ourselves, no transcript
    public List<SendMessageResult> sendGroupCallMessage(List<SignalServiceAddress> recipients, List<Optional<UnidentifiedAccessPair>> access,
            CallMessage callMessage) {
        return sendToEach(recipients, access, Content.newBuilder().setCallMessage(callMessage).build(), System.currentTimeMillis(),
                ContentHint.DEFAULT, true, null);
    }

    // the Content encrypted for every member but ourselves, one result each
    private List<SendMessageResult> sendToEach(List<SignalServiceAddress> recipients, List<Optional<UnidentifiedAccessPair>> access,
            Content content, long timestamp, ContentHint hint, boolean urgent, byte[] groupId) {
        List<SendMessageResult> results = new ArrayList<>();
        // Access entries are matched to recipients by index. A recipient past the end of the
        // access list is sent to without sealed sender.
        for (int i = 0; i < recipients.size(); i++) {
            SignalServiceAddress r = recipients.get(i);
            if (!isSelf(r.getServiceId())) {
                try {
                    results.add(sendContent(r, i < access.size() ? access.get(i) : Optional.empty(), content, timestamp, hint, urgent, groupId));
                } catch (UntrustedIdentityException ex) {
                    results.add(SendMessageResult.identityFailure(r, ex.getIdentityKey()));
                } catch (IOException ex) {
                    results.add(SendMessageResult.networkFailure(r));
                }
            }
        }
        return results;
    }

    // sender-key group send: members lacking our sender key get it first, then one group ciphertext sealed per device
    public List<SendMessageResult> sendGroupMessage(UUID distributionId, Optional<byte[]> groupId, List<SignalServiceAddress> recipients,
            List<UnidentifiedAccess> access, boolean isRecipientUpdate, ContentHint hint, DataMessage message,
            boolean urgent, boolean story, EditMessage editMessage, CallMessage callMessage)
            throws IOException, NoSessionException, UntrustedIdentityException, InvalidKeyException, InvalidRegistrationIdException {
        // A call message takes precedence over the data message. In that case message may be null
        // and the timestamp becomes the current time.
        Content content = (callMessage != null ? Content.newBuilder().setCallMessage(callMessage) : wrap(message, editMessage)).build();
        long ts = message != null ? message.getTimestamp() : System.currentTimeMillis();
        SignalProtocolAddress self = new SignalProtocolAddress(credentialsProvider.getAci(), credentialsProvider.getDeviceId());
        byte[] skdm;
        CiphertextMessage groupMessage;
        try (var held = lock.acquire()) {
            // Builds or reuses our sender key for this distribution and keeps its distribution
            // message. The same key then encrypts the padded content once for all recipients.
            skdm = new GroupSessionBuilder(store).create(self, distributionId).serialize();
            groupMessage = new GroupCipher(store, self).encrypt(distributionId, MySignalCipher.pad(content.toByteArray()));
        }
        // The first access entry's sender certificate is used in the sealed content for every
        // recipient, so access must not be empty. It also must be as long as recipients, because
        // it is indexed per recipient below.
        var usmc = new UnidentifiedSenderMessageContent(groupMessage, access.get(0).getUnidentifiedCertificate(), hint.getType(), groupId);
        Content skdmContent = Content.newBuilder().setSenderKeyDistributionMessage(ByteString.copyFrom(skdm)).build();
        // Read once before the loop. Devices marked during the loop are recorded in the store but
        // are not in this set.
        Set<SignalProtocolAddress> shared = store.getSenderKeySharedWith(distributionId);
        List<SendMessageResult> results = new ArrayList<>();
        for (int i = 0; i < recipients.size(); i++) {
            SignalServiceAddress r = recipients.get(i);
            if (isSelf(r.getServiceId())) {
                continue;
            }
            try {
                ServiceId id = r.getServiceId();
                List<SignalProtocolAddress> devices = addresses(id, ensureSessions(id));
                // If any device with a session lacks our sender key, the distribution message goes
                // out pairwise through sendContent. The device list is then read again, because
                // that send may have added or removed sessions after a 409 or 410, and the fresh
                // list is marked as shared.
                if (!shared.containsAll(devices)) {
                    sendContent(r, Optional.of(new UnidentifiedAccessPair(access.get(i), null)), skdmContent, ts, ContentHint.IMPLICIT, false, null);
                    devices = addresses(id, sessionDevices(id));
                    store.markSenderKeySharedWith(distributionId, devices);
                }
                List<NetworkAPI.OutgoingMessage> out = new ArrayList<>();
                try (var held = lock.acquire()) {
                    // Each device gets its own sealed envelope around the same group ciphertext,
                    // with that device's registration id.
                    for (SignalProtocolAddress spa : devices) {
                        SealedSessionCipher cipher = sealedCipher();
                        out.add(new NetworkAPI.OutgoingMessage(Envelope.Type.UNIDENTIFIED_SENDER_VALUE, spa.getDeviceId(),
                                cipher.getRemoteRegistrationId(spa), cipher.encrypt(spa, usmc)));
                    }
                }
                post(id, out, ts, urgent, access.get(i).getUnidentifiedAccessKey());
                results.add(SendMessageResult.success(r));
            } catch (UntrustedIdentityException | org.signal.libsignal.protocol.UntrustedIdentityException ex) {
                results.add(SendMessageResult.identityFailure(r, null));
            } catch (Exception ex) {
                LOG.log(Level.WARNING, "sender-key send failed", ex);
                results.add(SendMessageResult.networkFailure(r));
            }
        }
        // A transcript is sent only for data messages, and its result is not part of the returned
        // list. An exception from it still propagates.
        if (callMessage == null) {
            transcript(null, ts, content);
        }
        return results;
    }

    public SignalServiceAttachmentPointer uploadAttachment(SignalServiceAttachmentStream stream) throws IOException {
        return AttachmentUtil.uploadAttachment(stream, networkAPI);
    }

    /**
     * A null destination gives a transcript without a destination id, as group sends use. An edit
     * is mirrored as the edit message, and anything else as the plain DataMessage.
     */
    private SendMessageResult transcript(ServiceId to, long ts, Content c) throws IOException {
        var sent = SyncMessage.Sent.newBuilder().setTimestamp(ts);
        if (to != null) {
            sent.setDestinationServiceId(to.toServiceIdString());
        }
        DataMessage dm = c.hasEditMessage() ? c.getEditMessage().getDataMessage() : c.getDataMessage();
        if (c.hasEditMessage()) {
            sent.setEditMessage(c.getEditMessage());
        } else {
            sent.setMessage(dm);
        }
        // A positive expire timer starts the expiration clock at the moment the transcript is
        // built.
        if (dm.getExpireTimer() > 0) {
            sent.setExpirationStartTimestamp(System.currentTimeMillis());
        }
        return sendSyncMessage(SyncMessage.newBuilder().setSent(sent).build());
    }

    /**
     * Uses the current time as the timestamp and reports an untrusted identity as an IOException.
     */
    private SendMessageResult send(SignalServiceAddress a, Optional<UnidentifiedAccessPair> access, Content c, ContentHint h, boolean urgent)
            throws IOException {
        try {
            return sendContent(a, access, c, System.currentTimeMillis(), h, urgent, null);
        } catch (UntrustedIdentityException ex) {
            throw new IOException(ex);
        }
    }

    // encrypts for every device of the destination and posts, repairing the device list on 409/410
    protected SendMessageResult sendContent(SignalServiceAddress address, Optional<UnidentifiedAccessPair> access, Content content,
            long timestamp, ContentHint hint, boolean urgent, byte[] groupId) throws IOException, UntrustedIdentityException {
        if (halted) {
            throw new IOException("halted");
        }
        ServiceId to = address.getServiceId();
        UnidentifiedAccess ua = access == null ? null : access.flatMap(UnidentifiedAccessPair::getTargetUnidentifiedAccess).orElse(null);
        // Padded once before the retry loop; each attempt re-encrypts the same padded bytes.
        byte[] padded = MySignalCipher.pad(content.toByteArray());
        try {
            // Four attempts at most. Each one reloads the device list, so repairs from a 409 or
            // 410 response are used by the next try.
            for (int attempt = 0; attempt < 4; attempt++) {
                List<Integer> devices = ensureSessions(to);
                // An empty list happens when sending to ourselves with no other devices; that
                // counts as success without posting.
                if (devices.isEmpty()) {
                    return SendMessageResult.success(address);
                }
                List<NetworkAPI.OutgoingMessage> out = new ArrayList<>();
                // The lock covers every encryption, because SessionCipher advances each session's
                // state in the store.
                try (var held = lock.acquire()) {
                    for (int device : devices) {
                        SignalProtocolAddress spa = new SignalProtocolAddress(to, device);
                        SessionCipher cipher = new SessionCipher(store, spa);
                        CiphertextMessage m = cipher.encrypt(padded);
                        // A message that still carries prekey data is sent as a prekey bundle;
                        // otherwise it is a normal ciphertext.
                        int type = m.getType() == CiphertextMessage.PREKEY_TYPE ? Envelope.Type.PREKEY_BUNDLE_VALUE : Envelope.Type.CIPHERTEXT_VALUE;
                        byte[] body = m.serialize();
                        // With sealed sender, both the envelope type and the body are replaced by
                        // the sealed encryption of the same ciphertext message.
                        if (ua != null) {
                            type = Envelope.Type.UNIDENTIFIED_SENDER_VALUE;
                            body = sealedCipher().encrypt(spa, new UnidentifiedSenderMessageContent(m, ua.getUnidentifiedCertificate(),
                                    hint.getType(), Optional.ofNullable(groupId)));
                        }
                        out.add(new NetworkAPI.OutgoingMessage(type, device, cipher.getRemoteRegistrationId(), body));
                    }
                }
                try {
                    post(to, out, timestamp, urgent, ua == null ? null : ua.getUnidentifiedAccessKey());
                    return SendMessageResult.success(address);
                } catch (NetworkAPI.MismatchedDevicesException ex) {
                    for (int device : ex.extraDevices()) {
                        store.deleteSession(new SignalProtocolAddress(to, device));
                    }
                    for (int device : ex.missingDevices()) {
                        fetchBundles(to, device);
                    }
                } catch (NetworkAPI.StaleDevicesException ex) {
                    for (int device : ex.staleDevices()) {
                        store.archiveSession(new SignalProtocolAddress(to, device));
                    }
                }
            }
        } catch (IOException ex) {
            throw ex;
        } catch (org.signal.libsignal.protocol.UntrustedIdentityException ex) {
            throw new UntrustedIdentityException("Untrusted identity", to.toServiceIdString(), null);
        } catch (Exception ex) {
            throw new IOException(ex);
        }
        // Reached only when all four attempts ended in a device mismatch or stale-device response.
        throw new IOException("Could not send to " + to);
    }

    /**
     * Posts all per-device messages for one destination in a single sendMessages call. A null
     * access key means the request is not sent with an unidentified access key.
     */
    protected void post(ServiceId to, List<NetworkAPI.OutgoingMessage> messages, long timestamp, boolean urgent, byte[] accessKey)
            throws IOException {
        networkAPI.sendMessages(to, messages, timestamp, false, urgent, accessKey);
    }

    // for ourselves the other registered devices, for others the devices we have sessions with
    private List<Integer> ensureSessions(ServiceId to) throws Exception {
        if (isSelf(to)) {
            List<Integer> answer = new ArrayList<>(networkAPI.getDeviceIds(to));
            answer.remove(Integer.valueOf(credentialsProvider.getDeviceId()));
            for (int device : answer) {
                if (!store.containsSession(new SignalProtocolAddress(to, device))) {
                    fetchBundles(to, device);
                }
            }
            return answer;
        }
        if (sessionDevices(to).isEmpty()) {
            fetchBundles(to, 0);
        }
        return sessionDevices(to);
    }

    private List<Integer> sessionDevices(ServiceId to) {
        // Merges the sub-device sessions with device 1 when a session for it exists. The TreeSet
        // sorts and removes duplicates, so sub-devices {3, 2} plus device 1 give [1, 2, 3]. The
        // returned list is immutable.
        Set<Integer> answer = new TreeSet<>(store.getSubDeviceSessions(to.toServiceIdString()));
        if (store.containsSession(new SignalProtocolAddress(to, 1))) {
            answer.add(1);
        }
        return List.copyOf(answer);
    }

    private static List<SignalProtocolAddress> addresses(ServiceId to, List<Integer> devices) {
        return devices.stream().map(d -> new SignalProtocolAddress(to, d)).toList();
    }

    private void fetchBundles(ServiceId to, int device) throws Exception {
        // The network fetch runs outside the lock. Only turning the bundles into sessions is done
        // under it, one session per bundle's own device id.
        List<PreKeyBundle> bundles = networkAPI.getPreKeyBundles(to, device);
        try (var held = lock.acquire()) {
            for (PreKeyBundle bundle : bundles) {
                new SessionBuilder(store, new SignalProtocolAddress(to, bundle.getDeviceId())).process(bundle);
            }
        }
    }

    private SealedSessionCipher sealedCipher() {
        // Built fresh for each use from our ACI and device id.
        return new SealedSessionCipher(store, credentialsProvider.getAci().getRawUUID(), null, credentialsProvider.getDeviceId());
    }

    private boolean isSelf(ServiceId serviceId) {
        // Compares only against our ACI, so a PNI destination is never treated as ourselves.
        return serviceId.equals(credentialsProvider.getAci());
    }
}
