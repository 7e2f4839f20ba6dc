/*
 * Implements libsignal's protocol store for one identity, ACI or PNI, on top of SqliteStorageBean.
 * The identity's name ("ACI" or "PNI") is passed to the session, prekey and sender-key data
 * objects, so the two identities keep separate rows, while remote identity keys live in
 * IdentityData and are shared by both. Our own key pair and registration id are read from
 * AccountValues on every call rather than cached. inTransaction lets a batch of store calls commit
 * together under the bean's lock.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.keys.IdentityStoreRecord;
import io.pelvilin.clientdata.keys.PreKeyData;
import io.pelvilin.clientdata.keys.PreKeyData.Kind;
import io.pelvilin.equation.net.NetworkAPI;
import io.pelvilin.equation.user.UserService;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.InvalidKeyIdException;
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

// libsignal stores of one identity over the database; identities are trusted on first use and on change.
public class WaveStore implements SignalServiceAccountDataStore, SignalProtocolStore {

    /**
     * Account-values key of a boolean flag that lets isInitialized accept an account with no
     * stored number.
     */
    public static final String REGISTERED = "registered";

    public enum Type { ACI, PNI }

    /**
     * Lets constructors that throw checked exceptions, such as SessionRecord::new, serve as byte
     * parsers.
     */
    private interface Parser<T> {
        T parse(byte[] b) throws Exception;
    }

    private final Type type;
    private final SqliteStorageBean bean;
    private final String store;

    public WaveStore(Type type, SqliteStorageBean bean, UserService userService) {
        this.type = type;
        this.bean = bean;
        // This name is the store argument of every session, prekey and sender-key lookup below.
        store = type.name();
    }

    public CredentialsProvider getCredentialsProvider() {
        // Each credential is read from account values on every call, so values changed after this
        // provider is built are still seen.
        return new NetworkAPI.Stored(bean) {
            public ServiceId.Aci getAci() {
                return bean.account().getAci();
            }
            public ServiceId.Pni getPni() {
                return bean.account().getPni();
            }
            public String getE164() {
                return bean.account().getNumber();
            }
            public int getDeviceId() {
                return bean.account().getDeviceId();
            }
            public String getPassword() {
                return bean.account().getServicePassword();
            }
        };
    }

    public void reinitialize() {
    }

    public boolean isInitialized() {
        var a = bean.account();
        // Needs the ACI, this identity's public key and either a number or the registered flag; an
        // account with an ACI and keys but no number and the flag unset counts as uninitialized.
        return a.getAci() != null && identity(false) != null && (a.getNumber() != null || a.getBoolean(REGISTERED, false));
    }

    public ServiceId getServiceId() {
        return type == Type.ACI ? bean.account().getAci() : bean.account().getPni();
    }

    private byte[] identity(boolean priv) {
        var a = bean.account();
        return type == Type.ACI ? (priv ? a.getAciIdentityPrivateKey() : a.getAciIdentityPublicKey())
                : (priv ? a.getPniIdentityPrivateKey() : a.getPniIdentityPublicKey());
    }

    /**
     * Null bytes give null, so absent rows read as absent; bytes that do not parse become
     * IllegalStateException.
     */
    private static <T> T parse(byte[] b, Parser<T> p) {
        try {
            return b == null ? null : p.parse(b);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public IdentityKeyPair getIdentityKeyPair() {
        // No private key means no pair; with a private key but no public key, parse also yields
        // null.
        byte[] priv = identity(true);
        return priv == null ? null : parse(identity(false), b -> new IdentityKeyPair(new IdentityKey(b), new ECPrivateKey(priv)));
    }

    @Override
    public int getLocalRegistrationId() {
        return type == Type.ACI ? bean.account().getRegistrationId() : bean.account().getPniRegistrationId();
    }

    @Override
    public IdentityChange saveIdentity(SignalProtocolAddress address, IdentityKey identityKey) {
        // A true result from IdentityData becomes REPLACED_EXISTING and false becomes
        // NEW_OR_UNCHANGED; only the address name is used, not the device id.
        return bean.getIdentityData().saveIdentity(address.getName(), identityKey, 0)
                ? IdentityChange.REPLACED_EXISTING : IdentityChange.NEW_OR_UNCHANGED;
    }

    @Override
    public boolean isTrustedIdentity(SignalProtocolAddress address, IdentityKey identityKey, Direction direction) {
        return true;
    }

    @Override
    public IdentityKey getIdentity(SignalProtocolAddress address) {
        IdentityStoreRecord known = bean.getIdentityData().findByAddress(address);
        return known == null ? null : known.identityKey();
    }

    @Override
    public SessionRecord loadSession(SignalProtocolAddress address) {
        // Null when no session is stored for this name and device in this store.
        return parse(bean.getSessionData().load(store, address.getName(), address.getDeviceId()), SessionRecord::new);
    }

    @Override
    public List<SessionRecord> loadExistingSessions(List<SignalProtocolAddress> addresses) throws NoSessionException {
        List<SessionRecord> answer = new ArrayList<>();
        // Keeps the order of the addresses; the first one without a session aborts the whole call
        // with NoSessionException.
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
        // Lists every device with a session for the name and drops device id 1, so only the other
        // devices are returned.
        return bean.getSessionData().getDeviceIds(store, name).stream().filter(id -> id != 1).toList();
    }

    @Override
    public void storeSession(SignalProtocolAddress address, SessionRecord record) {
        bean.getSessionData().store(store, address.getName(), address.getDeviceId(), record.serialize());
    }

    @Override
    public boolean containsSession(SignalProtocolAddress address) {
        SessionRecord record = loadSession(address);
        // A stored record without a sender chain counts as no session here.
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
        // Moves the current state into the record's archived states and writes it back; without a
        // stored session nothing happens.
        SessionRecord record = loadSession(address);
        if (record != null) {
            record.archiveCurrentState();
            storeSession(address, record);
        }
    }

    private PreKeyData keys() {
        return bean.getPreKeyData();
    }

    private <T> T load(Kind kind, int id, Parser<T> p) throws InvalidKeyIdException {
        // A missing key raises InvalidKeyIdException naming the kind, id and store; stored bytes
        // that fail to parse raise IllegalStateException instead.
        byte[] b = keys().load(store, kind, id);
        if (b == null) {
            throw new InvalidKeyIdException("No " + kind + " prekey " + id + " in " + store);
        }
        return parse(b, p);
    }

    private <T> List<T> loadAll(Kind kind, Parser<T> p) {
        // Parses every stored key of the kind; one unparsable entry fails the whole list with
        // IllegalStateException.
        return keys().loadAll(store, kind).stream().map(b -> parse(b, p)).toList();
    }

    @Override
    public PreKeyRecord loadPreKey(int id) throws InvalidKeyIdException {
        return load(Kind.ONE_TIME, id, PreKeyRecord::new);
    }

    @Override
    public void storePreKey(int id, PreKeyRecord record) {
        // The false flag stores this as an ordinary key, not a last-resort one.
        keys().store(store, Kind.ONE_TIME, id, record.serialize(), false);
    }

    @Override
    public boolean containsPreKey(int id) {
        return keys().contains(store, Kind.ONE_TIME, id);
    }

    @Override
    public void removePreKey(int id) {
        keys().remove(store, Kind.ONE_TIME, id);
    }

    @Override
    public SignedPreKeyRecord loadSignedPreKey(int id) throws InvalidKeyIdException {
        return load(Kind.SIGNED, id, SignedPreKeyRecord::new);
    }

    @Override
    public List<SignedPreKeyRecord> loadSignedPreKeys() {
        return loadAll(Kind.SIGNED, SignedPreKeyRecord::new);
    }

    @Override
    public void storeSignedPreKey(int id, SignedPreKeyRecord record) {
        keys().store(store, Kind.SIGNED, id, record.serialize(), false);
    }

    @Override
    public boolean containsSignedPreKey(int id) {
        return keys().contains(store, Kind.SIGNED, id);
    }

    @Override
    public void removeSignedPreKey(int id) {
        keys().remove(store, Kind.SIGNED, id);
    }

    @Override
    public KyberPreKeyRecord loadKyberPreKey(int id) throws InvalidKeyIdException {
        return load(Kind.KYBER, id, KyberPreKeyRecord::new);
    }

    @Override
    public List<KyberPreKeyRecord> loadKyberPreKeys() {
        return loadAll(Kind.KYBER, KyberPreKeyRecord::new);
    }

    @Override
    public void storeKyberPreKey(int id, KyberPreKeyRecord record) {
        keys().store(store, Kind.KYBER, id, record.serialize(), false);
    }

    public void storeLastResortKyberPreKey(int id, KyberPreKeyRecord record) {
        // Stored like ordinary Kyber keys but flagged last-resort, and that flag decides what
        // markKyberPreKeyUsed does with it.
        keys().store(store, Kind.KYBER, id, record.serialize(), true);
    }

    @Override
    public boolean containsKyberPreKey(int id) {
        return keys().contains(store, Kind.KYBER, id);
    }

    @Override
    public void markKyberPreKeyUsed(int id, int signedPreKeyId, ECPublicKey baseKey) {
        // A last-resort Kyber key stays and is only marked used; any other Kyber key is deleted
        // after its single use.
        if (keys().isLastResort(store, Kind.KYBER, id)) {
            keys().markUsed(store, Kind.KYBER, id);
        } else {
            keys().remove(store, Kind.KYBER, id);
        }
    }

    @Override
    public void storeSenderKey(SignalProtocolAddress sender, UUID distributionId, SenderKeyRecord record) {
        // Keyed by this store, the sender address and the distribution id.
        bean.getSenderKeyData().store(store, sender, distributionId, record.serialize());
    }

    @Override
    public SenderKeyRecord loadSenderKey(SignalProtocolAddress sender, UUID distributionId) {
        return parse(bean.getSenderKeyData().load(store, sender, distributionId), SenderKeyRecord::new);
    }

    public Set<SignalProtocolAddress> getSenderKeySharedWith(UUID distributionId) {
        // Copied into a new HashSet, so callers may change the result without touching the
        // database.
        return new HashSet<>(bean.getSenderKeyData().getSharedWith(store, distributionId));
    }

    public void markSenderKeySharedWith(UUID distributionId, Collection<SignalProtocolAddress> addresses) {
        bean.getSenderKeyData().markSharedWith(store, distributionId, addresses);
    }

    public void clearSenderKeySharedWith(Collection<SignalProtocolAddress> addresses) {
        bean.getSenderKeyData().clearSharedWith(store, addresses);
    }

    // many writes as one transaction (prekey batches)
    public void inTransaction(Runnable work) {
        // Holds the bean's lock for the whole batch, the same lock the data-access objects take,
        // so other threads cannot run statements on the shared connection in between. Java locks
        // are reentrant, so store calls inside work still proceed on this thread.
        synchronized (bean) {
            Connection c = bean.getConnection();
            try {
                // With autocommit off, every statement of work joins one transaction; an exception
                // rolls it all back and is rethrown wrapped in IllegalStateException.
                c.setAutoCommit(false);
                try {
                    work.run();
                    c.commit();
                } catch (Exception ex) {
                    c.rollback();
                    throw ex;
                } finally {
                    // Restored on success and failure alike, because the connection is shared and
                    // later statements expect autocommit.
                    c.setAutoCommit(true);
                }
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    public void supportsAW(SignalProtocolAddress address) {
        // Stored as a true preference under "supportsAW." plus the address name; the device id is
        // not part of the key.
        bean.preference().putBoolean("supportsAW." + address.getName(), true);
    }

    public boolean isAWSupported(String name) {
        // Unknown names read as false.
        return bean.preference().getBoolean("supportsAW." + name, false);
    }

    public boolean useAW() {
        return bean.preference().getBoolean("useAW", false);
    }
}
