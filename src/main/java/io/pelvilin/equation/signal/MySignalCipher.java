package io.pelvilin.equation.signal;

import com.google.protobuf.InvalidProtocolBufferException;
import io.pelvilin.equation.WaveStore;
import io.pelvilin.equation.internal.LockImpl;
import io.pelvilin.equation.net.NetworkConfiguration;
import java.util.Optional;
import java.util.logging.Logger;
import org.signal.libsignal.metadata.InvalidMetadataMessageException;
import org.signal.libsignal.metadata.InvalidMetadataVersionException;
import org.signal.libsignal.metadata.ProtocolDuplicateMessageException;
import org.signal.libsignal.metadata.ProtocolException;
import org.signal.libsignal.metadata.ProtocolInvalidKeyException;
import org.signal.libsignal.metadata.ProtocolInvalidKeyIdException;
import org.signal.libsignal.metadata.ProtocolInvalidMessageException;
import org.signal.libsignal.metadata.ProtocolInvalidVersionException;
import org.signal.libsignal.metadata.ProtocolLegacyMessageException;
import org.signal.libsignal.metadata.ProtocolNoSessionException;
import org.signal.libsignal.metadata.ProtocolUntrustedIdentityException;
import org.signal.libsignal.metadata.SealedSessionCipher;
import org.signal.libsignal.metadata.SelfSendException;
import org.signal.libsignal.metadata.certificate.CertificateValidator;
import org.signal.libsignal.protocol.DuplicateMessageException;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.InvalidKeyIdException;
import org.signal.libsignal.protocol.InvalidMessageException;
import org.signal.libsignal.protocol.InvalidVersionException;
import org.signal.libsignal.protocol.LegacyMessageException;
import org.signal.libsignal.protocol.NoSessionException;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.SessionCipher;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.UntrustedIdentityException;
import org.signal.libsignal.protocol.message.PlaintextContent;
import org.signal.libsignal.protocol.message.PreKeySignalMessage;
import org.signal.libsignal.protocol.message.SignalMessage;
import org.whispersystems.signalservice.api.crypto.EnvelopeMetadata;
import org.whispersystems.signalservice.api.crypto.SignalServiceCipherResult;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

/** Decrypts incoming envelopes: identified (prekey / whisper), sealed sender and plaintext content. */
public class MySignalCipher {

    private static final Logger LOG = Logger.getLogger(MySignalCipher.class.getName());
    private static final int PADDING_BLOCK = 160;

    private final SignalServiceAddress localAddress;
    private final int localDeviceId;
    private final WaveStore store;
    private final LockImpl lock;
    private final CertificateValidator validator;

    public MySignalCipher(SignalServiceAddress localAddress, int localDeviceId, WaveStore store, LockImpl lock,
            CertificateValidator validator, NetworkConfiguration networkConfiguration) {
        this.localAddress = localAddress;
        this.localDeviceId = localDeviceId;
        this.store = store;
        this.lock = lock;
        this.validator = validator;
    }

    public SignalServiceCipherResult decrypt(SignalServiceProtos.Envelope envelope, long serverDeliveredTimestamp)
            throws ProtocolException, InvalidMetadataMessageException, InvalidMetadataVersionException, SelfSendException {
        byte[] ciphertext = envelope.getContent().toByteArray();
        String source = envelope.getSourceServiceId();
        int device = envelope.getSourceDevice();
        boolean sealed = false;
        byte[] padded;
        Optional<byte[]> groupId = Optional.empty();
        try (LockImpl.Held held = lock.acquire()) {
            switch (envelope.getType()) {
                case PREKEY_BUNDLE, CIPHERTEXT -> {
                    SessionCipher cipher = new SessionCipher(store, new SignalProtocolAddress(source, device));
                    try {
                        padded = envelope.getType() == SignalServiceProtos.Envelope.Type.PREKEY_BUNDLE
                                ? cipher.decrypt(new PreKeySignalMessage(ciphertext))
                                : cipher.decrypt(new SignalMessage(ciphertext));
                    } catch (NoSessionException e) {
                        throw new ProtocolNoSessionException(e, source, device);
                    } catch (DuplicateMessageException e) {
                        throw new ProtocolDuplicateMessageException(e, source, device);
                    } catch (InvalidKeyIdException e) {
                        throw new ProtocolInvalidKeyIdException(e, source, device);
                    } catch (InvalidKeyException e) {
                        throw new ProtocolInvalidKeyException(e, source, device);
                    } catch (UntrustedIdentityException e) {
                        throw new ProtocolUntrustedIdentityException(e, source, device);
                    } catch (InvalidVersionException e) {
                        throw new ProtocolInvalidVersionException(e, source, device);
                    } catch (LegacyMessageException e) {
                        throw new ProtocolLegacyMessageException(e, source, device);
                    } catch (InvalidMessageException e) {
                        throw new ProtocolInvalidMessageException(e, source, device);
                    }
                }
                case UNIDENTIFIED_SENDER -> {
                    SealedSessionCipher cipher = new SealedSessionCipher(store, localAddress.getServiceId().getRawUUID(),
                            null, localDeviceId);
                    SealedSessionCipher.DecryptionResult result = cipher.decrypt(validator, ciphertext, envelope.getServerTimestamp());
                    padded = result.getPaddedMessage();
                    source = result.getSenderUuid();
                    device = result.getDeviceId();
                    groupId = result.getGroupId();
                    sealed = true;
                }
                case PLAINTEXT_CONTENT -> {
                    try {
                        padded = new PlaintextContent(ciphertext).getBody();
                    } catch (InvalidMessageException e) {
                        throw new ProtocolInvalidMessageException(e, source, device);
                    } catch (InvalidVersionException e) {
                        throw new ProtocolInvalidVersionException(e, source, device);
                    }
                }
                default -> throw new InvalidMetadataMessageException("Unsupported envelope type " + envelope.getType());
            }
        }
        SignalServiceProtos.Content content;
        try {
            content = SignalServiceProtos.Content.parseFrom(unpad(padded));
        } catch (InvalidProtocolBufferException e) {
            throw new ProtocolInvalidMessageException(new InvalidMessageException(e.getMessage()), source, device);
        }
        ServiceId sourceId;
        try {
            sourceId = ServiceId.parseFromString(source);
        } catch (ServiceId.InvalidServiceIdException e) {
            throw new InvalidMetadataMessageException(e);
        }
        LOG.fine("Decrypted " + envelope.getType() + " from " + source + "." + device);
        EnvelopeMetadata metadata = new EnvelopeMetadata(sourceId, null, device, envelope.getTimestamp(),
                envelope.getServerTimestamp(), serverDeliveredTimestamp, sealed, envelope.getServerGuid(), groupId,
                envelope.getDestinationServiceId());
        return new SignalServiceCipherResult(content, metadata);
    }

    /** Pads serialized Content as Signal does: a 0x80 byte, then zeros up to a multiple of 160 bytes. */
    public static byte[] pad(byte[] content) {
        byte[] padded = new byte[((content.length + 1 + PADDING_BLOCK - 1) / PADDING_BLOCK) * PADDING_BLOCK];
        System.arraycopy(content, 0, padded, 0, content.length);
        padded[content.length] = (byte) 0x80;
        return padded;
    }

    public static byte[] unpad(byte[] padded) {
        int i = padded.length - 1;
        while (i >= 0 && padded[i] == 0) {
            i--;
        }
        if (i < 0 || padded[i] != (byte) 0x80) {
            return padded;
        }
        byte[] answer = new byte[i];
        System.arraycopy(padded, 0, answer, 0, i);
        return answer;
    }
}
