package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.keys.IdentityStoreRecord;
import io.pelvilin.clientdata.keys.PreKeyData;
import io.pelvilin.equation.user.UserService;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.InvalidKeyIdException;
import org.signal.libsignal.protocol.InvalidMessageException;
import org.signal.libsignal.protocol.NoSessionException;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.ecc.ECPrivateKey;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.protocol.groups.state.SenderKeyRecord;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.PreKeyRecord;
import org.signal.libsignal.protocol.state.SessionRecord;
import org.signal.libsignal.protocol.state.SignalProtocolStore;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;
import org.whispersystems.signalservice.api.SignalServiceAccountDataStore;
import org.whispersystems.signalservice.api.util.CredentialsProvider;

/**
 * The libsignal stores of one identity (ACI or PNI) over the database. Identities are trusted on first use; a changed
 * identity key is saved and trusted, and the change is logged.
 */
public class WaveStore implements SignalServiceAccountDataStore, SignalProtocolStore {

    private static final Logger LOG = Logger.getLogger(WaveStore.class.getName());
    private static final String AW_PREFIX = "supportsAW.";
    /** account() flag set when the service accepted an account that has no phone number stored. */
    public static final String REGISTERED = "registered";

    public enum Type { ACI, PNI }

    private final Type type;
    private final SqliteStorageBean bean;
    private final String store;

    public WaveStore(Type type, SqliteStorageBean bean, UserService userService) {
        this.type = type;
        this.bean = bean;
        this.store = type.name();
    }

    public Type getType() {
        return type;
    }

    /** Credentials read from the account at each call, so they follow registration and linking. */
    public CredentialsProvider getCredentialsProvider() {
        return new CredentialsProvider() {
            @Override
            public ServiceId.Aci getAci() {
                return bean.account().getAci();
            }

            @Override
            public ServiceId.Pni getPni() {
                return bean.account().getPni();
            }

            @Override
            public String getE164() {
                return bean.account().getNumber();
            }

            @Override
            public int getDeviceId() {
                return bean.account().getDeviceId();
            }

            @Override
            public String getPassword() {
                return bean.account().getServicePassword();
            }
        };
    }

    public void reinitialize() {
        LOG.info("Reinitialized " + type + " store for " + getServiceId());
    }

    /** True once the service accepted the account (registered or linked) and the identity keys are stored. */
    public boolean isInitialized() {
        return bean.account().getAci() != null && identityBytes(false) != null
                && (bean.account().getNumber() != null || bean.account().getBoolean(REGISTERED, false));
    }

    public ServiceId getServiceId() {
        return type == Type.ACI ? bean.account().getAci() : bean.account().getPni();
    }

    private byte[] identityBytes(boolean privateKey) {
        if (type == Type.ACI) {
            return privateKey ? bean.account().getAciIdentityPrivateKey() : bean.account().getAciIdentityPublicKey();
        }
        return privateKey ? bean.account().getPniIdentityPrivateKey() : bean.account().getPniIdentityPublicKey();
    }

    // IdentityKeyStore

    @Override
    public IdentityKeyPair getIdentityKeyPair() {
        byte[] pub = identityBytes(false);
        byte[] priv = identityBytes(true);
        if (pub == null || priv == null) {
            return null;
        }
        try {
            return new IdentityKeyPair(new IdentityKey(pub), new ECPrivateKey(priv));
        } catch (InvalidKeyException ex) {
            throw new IllegalStateException("Invalid stored identity key", ex);
        }
    }

    @Override
    public int getLocalRegistrationId() {
        return type == Type.ACI ? bean.account().getRegistrationId() : bean.account().getPniRegistrationId();
    }

    @Override
    public IdentityChange saveIdentity(SignalProtocolAddress address, IdentityKey identityKey) {
        boolean changed = bean.getIdentityData().saveIdentity(address.getName(), identityKey, 0);
        if (changed) {
            LOG.warning("Identity key of " + address.getName() + " changed; the new key is saved and trusted");
            return IdentityChange.REPLACED_EXISTING;
        }
        return IdentityChange.NEW_OR_UNCHANGED;
    }

    @Override
    public boolean isTrustedIdentity(SignalProtocolAddress address, IdentityKey identityKey, Direction direction) {
        IdentityStoreRecord known = bean.getIdentityData().findByAddress(address);
        if (known != null && !known.identityKey().equals(identityKey)) {
            LOG.warning("Identity key of " + address.getName() + " differs from the stored one (" + direction + "), trusting it");
        }
        return true;
    }

    @Override
    public IdentityKey getIdentity(SignalProtocolAddress address) {
        IdentityStoreRecord known = bean.getIdentityData().findByAddress(address);
        return known == null ? null : known.identityKey();
    }

    // SessionStore

    @Override
    public SessionRecord loadSession(SignalProtocolAddress address) {
        byte[] record = bean.getSessionData().load(store, address.getName(), address.getDeviceId());
        try {
            return record == null ? null : new SessionRecord(record);
        } catch (InvalidMessageException ex) {
            LOG.log(Level.SEVERE, "Corrupt session for " + address + ", dropping it", ex);
            return null;
        }
    }

    @Override
    public List<SessionRecord> loadExistingSessions(List<SignalProtocolAddress> addresses) throws NoSessionException {
        List<SessionRecord> answer = new ArrayList<>();
        for (SignalProtocolAddress address : addresses) {
            SessionRecord record = loadSession(address);
            if (record == null) {
                throw new NoSessionException("No session for " + address);
            }
            answer.add(record);
        }
        return answer;
    }

    @Override
    public List<Integer> getSubDeviceSessions(String name) {
        return bean.getSessionData().getDeviceIds(store, name).stream().filter(id -> id != 1).toList();
    }

    @Override
    public void storeSession(SignalProtocolAddress address, SessionRecord record) {
        bean.getSessionData().store(store, address.getName(), address.getDeviceId(), record.serialize());
    }

    /** A usable session: one with a sending chain of the current protocol version (archived ones do not count). */
    @Override
    public boolean containsSession(SignalProtocolAddress address) {
        SessionRecord record = loadSession(address);
        return record != null && record.hasSenderChain();
    }

    @Override
    public void deleteSession(SignalProtocolAddress address) {
        bean.getSessionData().delete(store, address.getName(), address.getDeviceId());
    }

    @Override
    public void deleteAllSessions(String name) {
        bean.getSessionData().deleteAll(store, name);
    }

    public void archiveSession(SignalProtocolAddress address) {
        SessionRecord record = loadSession(address);
        if (record != null) {
            record.archiveCurrentState();
            storeSession(address, record);
            LOG.info("Archived session with " + address);
        }
    }

    // PreKeyStore

    @Override
    public PreKeyRecord loadPreKey(int id) throws InvalidKeyIdException {
        try {
            return new PreKeyRecord(load(PreKeyData.Kind.ONE_TIME, id));
        } catch (InvalidMessageException ex) {
            throw new InvalidKeyIdException(ex);
        }
    }

    @Override
    public void storePreKey(int id, PreKeyRecord record) {
        bean.getPreKeyData().store(store, PreKeyData.Kind.ONE_TIME, id, record.serialize(), false);
    }

    @Override
    public boolean containsPreKey(int id) {
        return bean.getPreKeyData().contains(store, PreKeyData.Kind.ONE_TIME, id);
    }

    @Override
    public void removePreKey(int id) {
        bean.getPreKeyData().remove(store, PreKeyData.Kind.ONE_TIME, id);
    }

    // SignedPreKeyStore

    @Override
    public SignedPreKeyRecord loadSignedPreKey(int id) throws InvalidKeyIdException {
        try {
            return new SignedPreKeyRecord(load(PreKeyData.Kind.SIGNED, id));
        } catch (InvalidMessageException ex) {
            throw new InvalidKeyIdException(ex);
        }
    }

    @Override
    public List<SignedPreKeyRecord> loadSignedPreKeys() {
        List<SignedPreKeyRecord> answer = new ArrayList<>();
        for (byte[] b : bean.getPreKeyData().loadAll(store, PreKeyData.Kind.SIGNED)) {
            try {
                answer.add(new SignedPreKeyRecord(b));
            } catch (InvalidMessageException ex) {
                LOG.log(Level.SEVERE, "Corrupt signed prekey", ex);
            }
        }
        return answer;
    }

    @Override
    public void storeSignedPreKey(int id, SignedPreKeyRecord record) {
        bean.getPreKeyData().store(store, PreKeyData.Kind.SIGNED, id, record.serialize(), false);
    }

    @Override
    public boolean containsSignedPreKey(int id) {
        return bean.getPreKeyData().contains(store, PreKeyData.Kind.SIGNED, id);
    }

    @Override
    public void removeSignedPreKey(int id) {
        bean.getPreKeyData().remove(store, PreKeyData.Kind.SIGNED, id);
    }

    // KyberPreKeyStore

    @Override
    public KyberPreKeyRecord loadKyberPreKey(int id) throws InvalidKeyIdException {
        try {
            return new KyberPreKeyRecord(load(PreKeyData.Kind.KYBER, id));
        } catch (InvalidMessageException ex) {
            throw new InvalidKeyIdException(ex);
        }
    }

    @Override
    public List<KyberPreKeyRecord> loadKyberPreKeys() {
        List<KyberPreKeyRecord> answer = new ArrayList<>();
        for (byte[] b : bean.getPreKeyData().loadAll(store, PreKeyData.Kind.KYBER)) {
            try {
                answer.add(new KyberPreKeyRecord(b));
            } catch (InvalidMessageException ex) {
                LOG.log(Level.SEVERE, "Corrupt kyber prekey", ex);
            }
        }
        return answer;
    }

    @Override
    public void storeKyberPreKey(int id, KyberPreKeyRecord record) {
        bean.getPreKeyData().store(store, PreKeyData.Kind.KYBER, id, record.serialize(), false);
    }

    public void storeLastResortKyberPreKey(int id, KyberPreKeyRecord record) {
        bean.getPreKeyData().store(store, PreKeyData.Kind.KYBER, id, record.serialize(), true);
    }

    @Override
    public boolean containsKyberPreKey(int id) {
        return bean.getPreKeyData().contains(store, PreKeyData.Kind.KYBER, id);
    }

    /** One-time Kyber prekeys are removed once used; the last-resort key stays. */
    @Override
    public void markKyberPreKeyUsed(int id, int signedPreKeyId, ECPublicKey baseKey) {
        if (bean.getPreKeyData().isLastResort(store, PreKeyData.Kind.KYBER, id)) {
            bean.getPreKeyData().markUsed(store, PreKeyData.Kind.KYBER, id);
        } else {
            bean.getPreKeyData().remove(store, PreKeyData.Kind.KYBER, id);
        }
    }

    private byte[] load(PreKeyData.Kind kind, int id) throws InvalidKeyIdException {
        byte[] record = bean.getPreKeyData().load(store, kind, id);
        if (record == null) {
            throw new InvalidKeyIdException("No " + kind + " prekey with id " + id + " in the " + type + " store");
        }
        return record;
    }

    // SenderKeyStore

    @Override
    public void storeSenderKey(SignalProtocolAddress sender, UUID distributionId, SenderKeyRecord record) {
        bean.getSenderKeyData().store(store, sender, distributionId, record.serialize());
    }

    @Override
    public SenderKeyRecord loadSenderKey(SignalProtocolAddress sender, UUID distributionId) {
        byte[] record = bean.getSenderKeyData().load(store, sender, distributionId);
        try {
            return record == null ? null : new SenderKeyRecord(record);
        } catch (InvalidMessageException ex) {
            LOG.log(Level.SEVERE, "Corrupt sender key for " + sender, ex);
            return null;
        }
    }

    public Set<SignalProtocolAddress> getSenderKeySharedWith(UUID distributionId) {
        return new HashSet<>(bean.getSenderKeyData().getSharedWith(store, distributionId));
    }

    public void markSenderKeySharedWith(UUID distributionId, Collection<SignalProtocolAddress> addresses) {
        bean.getSenderKeyData().markSharedWith(store, distributionId, addresses);
    }

    public void clearSenderKeySharedWith(Collection<SignalProtocolAddress> addresses) {
        bean.getSenderKeyData().clearSharedWith(store, addresses);
    }

    /** Runs many store writes as one database transaction (prekey batches). */
    public void inTransaction(Runnable work) {
        synchronized (bean) {
            Connection connection = bean.getConnection();
            try {
                boolean auto = connection.getAutoCommit();
                connection.setAutoCommit(false);
                try {
                    work.run();
                    connection.commit();
                } finally {
                    connection.setAutoCommit(auto);
                }
            } catch (SQLException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    // AW flag (issue 14)

    public void supportsAW(SignalProtocolAddress address) {
        bean.preference().putBoolean(AW_PREFIX + address.getName(), true);
    }

    public boolean isAWSupported(String name) {
        return bean.preference().getBoolean(AW_PREFIX + name, false);
    }

    public boolean useAW() {
        return bean.preference().getBoolean("useAW", false);
    }
}
