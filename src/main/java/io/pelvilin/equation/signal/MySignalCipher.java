/*
 * decrypt works in two phases. Under the shared lock it picks a cipher by envelope type and gets
 * the padded plaintext; for sealed sender, the sender, device and group id come out of that
 * decryption. Outside the lock it strips the padding, parses Content and builds EnvelopeMetadata.
 * Every failure reaches the caller as one of libsignal's metadata exceptions, which carry the
 * sender and device known at that point. pad and unpad are the two halves of the same padding
 * scheme.
 */
package io.pelvilin.equation.signal;

import io.pelvilin.equation.WaveStore;
import io.pelvilin.equation.internal.LockImpl;
import io.pelvilin.equation.net.NetworkConfiguration;
import java.util.Arrays;
import java.util.Optional;
import org.signal.libsignal.metadata.InvalidMetadataMessageException;
import org.signal.libsignal.metadata.InvalidMetadataVersionException;
import org.signal.libsignal.metadata.ProtocolDuplicateMessageException;
import org.signal.libsignal.metadata.ProtocolException;
import org.signal.libsignal.metadata.ProtocolInvalidMessageException;
import org.signal.libsignal.metadata.ProtocolNoSessionException;
import org.signal.libsignal.metadata.SealedSessionCipher;
import org.signal.libsignal.metadata.SelfSendException;
import org.signal.libsignal.metadata.certificate.CertificateValidator;
import org.signal.libsignal.protocol.DuplicateMessageException;
import org.signal.libsignal.protocol.InvalidMessageException;
import org.signal.libsignal.protocol.NoSessionException;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.SessionCipher;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.message.PlaintextContent;
import org.signal.libsignal.protocol.message.PreKeySignalMessage;
import org.signal.libsignal.protocol.message.SignalMessage;
import org.whispersystems.signalservice.api.crypto.EnvelopeMetadata;
import org.whispersystems.signalservice.api.crypto.SignalServiceCipherResult;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Content;
import org.whispersystems.signalservice.internal.SignalServiceProtos.Envelope;

// Decrypts incoming envelopes: identified, sealed sender (with the validator it is given) and plaintext.
public class MySignalCipher {

    private final SignalServiceAddress localAddress;
    private final int localDeviceId;
    private final WaveStore store;
    /**
     * Held while the session ciphers read and update the store, so decrypts that share this lock
     * never change session state at the same time.
     */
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

    public SignalServiceCipherResult decrypt(Envelope envelope, long serverDeliveredTimestamp)
            throws ProtocolException, InvalidMetadataMessageException, InvalidMetadataVersionException, SelfSendException {
        // padded is set in every case branch, or the default branch throws, so it is definitely
        // assigned after the switch.
        byte[] in = envelope.getContent().toByteArray(), padded;
        // These come from the envelope for identified types; the sealed-sender branch replaces
        // them with what it decrypts.
        String source = envelope.getSourceServiceId();
        int device = envelope.getSourceDevice();
        Optional<byte[]> groupId = Optional.empty();
        try (var held = lock.acquire()) {
            switch (envelope.getType()) {
                case UNIDENTIFIED_SENDER -> {
                    // The validator checks the sender certificate against the envelope's server
                    // timestamp.
                    var r = new SealedSessionCipher(store, localAddress.getServiceId().getRawUUID(), null, localDeviceId)
                            .decrypt(validator, in, envelope.getServerTimestamp());
                    padded = r.getPaddedMessage();
                    source = r.getSenderUuid();
                    device = r.getDeviceId();
                    groupId = r.getGroupId();
                }
                // A prekey message can set up a new session. A plain SignalMessage (next case)
                // needs an existing session, or NoSessionException follows, which is mapped below.
                case PREKEY_BUNDLE -> padded = new SessionCipher(store, new SignalProtocolAddress(source, device)).decrypt(new PreKeySignalMessage(in));
                case CIPHERTEXT -> padded = new SessionCipher(store, new SignalProtocolAddress(source, device)).decrypt(new SignalMessage(in));
                // The body of unencrypted content still goes through the same unpad step.
                case PLAINTEXT_CONTENT -> padded = new PlaintextContent(in).getBody();
                default -> throw new InvalidMetadataMessageException("Unsupported envelope type " + envelope.getType());
            }
        } catch (ProtocolException | InvalidMetadataMessageException | InvalidMetadataVersionException | SelfSendException e) {
            // Rethrown unchanged so the catch-all below does not wrap them. The narrower catch
            // clauses have to stay before the one for Exception.
            throw e;
        } catch (NoSessionException e) {
            throw new ProtocolNoSessionException(e, source, device);
        } catch (DuplicateMessageException e) {
            throw new ProtocolDuplicateMessageException(e, source, device);
        } catch (Exception e) {
            // Any other failure, runtime exceptions included, becomes an invalid-message error
            // that keeps only the original's toString.
            throw new ProtocolInvalidMessageException(new InvalidMessageException(e.toString()), source, device);
        }
        try {
            // Runs outside the lock. A parse failure of the content or of the source id also
            // becomes ProtocolInvalidMessageException.
            return new SignalServiceCipherResult(Content.parseFrom(unpad(padded)), new EnvelopeMetadata(ServiceId.parseFromString(source),
                    null, device, envelope.getTimestamp(), envelope.getServerTimestamp(), serverDeliveredTimestamp,
                    envelope.getType() == Envelope.Type.UNIDENTIFIED_SENDER, envelope.getServerGuid(), groupId, envelope.getDestinationServiceId()));
        } catch (Exception e) {
            throw new ProtocolInvalidMessageException(new InvalidMessageException(e.toString()), source, device);
        }
    }

    // Signal's padding: content, 0x80, zeros up to a multiple of 160 bytes
    public static byte[] pad(byte[] content) {
        // The result is always longer than the content, so index content.length exists for the
        // marker. 100 bytes give 160, 160 bytes give 320, and 0 bytes give 160.
        byte[] padded = Arrays.copyOf(content, (content.length / 160 + 1) * 160);
        padded[content.length] = (byte) 0x80;
        return padded;
    }

    /**
     * Scans back over trailing zeros to the last non-zero byte and cuts there if that byte is
     * 0x80. For [a, b, 0x80, 0, 0] it stops at index 2 and returns [a, b]. Input without the
     * marker, including an all-zero array, comes back unchanged. An empty array throws
     * ArrayIndexOutOfBoundsException, which decrypt turns into ProtocolInvalidMessageException.
     */
    static byte[] unpad(byte[] padded) {
        int i = padded.length - 1;
        while (i > 0 && padded[i] == 0) {
            i--;
        }
        return padded[i] == (byte) 0x80 ? Arrays.copyOf(padded, i) : padded;
    }
}
