/*
 * Generates identity keys, signed EC prekeys, one-time EC prekeys and signed Kyber prekeys, and
 * picks their ids. The static methods only create records, and they choose random ids without
 * checking any store. The instance methods check each candidate id against the WaveStore given to
 * the constructor and then store the record; the batch methods do this inside one store
 * transaction. Prekey signatures are made by the given private key over the new serialized public
 * key.
 */
package io.pelvilin.equation.internal;

import io.pelvilin.equation.WaveStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.ecc.ECKeyPair;
import org.signal.libsignal.protocol.ecc.ECPrivateKey;
import org.signal.libsignal.protocol.kem.KEMKeyPair;
import org.signal.libsignal.protocol.kem.KEMKeyType;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.PreKeyRecord;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;

// Creates identity keys and prekeys; the instance methods store what they create.
public class KeyUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final WaveStore store;

    public KeyUtil(WaveStore store) {
        this.store = store;
    }

    public static IdentityKeyPair generateIdentityKeyPair() {
        return IdentityKeyPair.generate();
    }

    public static SignedPreKeyRecord generateSignedPreKey(ECPrivateKey key) {
        // i -> false accepts the first random id, so an id from the static methods may match one
        // already stored.
        return signed(id(i -> false), key);
    }

    public static KyberPreKeyRecord generateKyberPreKey(ECPrivateKey key) {
        return kyber(id(i -> false), key);
    }

    /**
     * The store flag only decides whether the record is saved; the id is checked against stored
     * signed prekeys either way.
     */
    public SignedPreKeyRecord generateSignedPreKey(IdentityKeyPair identity, boolean store) throws InvalidKeyException {
        SignedPreKeyRecord r = signed(id(this.store::containsSignedPreKey), identity.getPrivateKey());
        if (store) {
            this.store.storeSignedPreKey(r.getId(), r);
        }
        return r;
    }

    /**
     * Generates and stores count prekeys in one transaction and returns them in creation order. A
     * count of 0 or less returns an empty list.
     */
    public List<PreKeyRecord> generatePreKeys(int count) {
        List<PreKeyRecord> answer = new ArrayList<>();
        store.inTransaction(() -> {
            for (int i = 0; i < count; i++) {
                PreKeyRecord r = new PreKeyRecord(id(store::containsPreKey), ECKeyPair.generate());
                store.storePreKey(r.getId(), r);
                answer.add(r);
            }
        });
        return answer;
    }

    /**
     * Stored as the last-resort Kyber prekey, not as a one-time one, though its id is still
     * checked against the Kyber prekey ids.
     */
    public KyberPreKeyRecord generateAndStoreKyberPreKey(ECPrivateKey key) {
        KyberPreKeyRecord r = kyber(id(store::containsKyberPreKey), key);
        store.storeLastResortKyberPreKey(r.getId(), r);
        return r;
    }

    public List<KyberPreKeyRecord> generateAndStoreKyberPreKeys(ECPrivateKey key, int count) {
        List<KyberPreKeyRecord> answer = new ArrayList<>();
        store.inTransaction(() -> {
            for (int i = 0; i < count; i++) {
                KyberPreKeyRecord r = kyber(id(store::containsKyberPreKey), key);
                store.storeKyberPreKey(r.getId(), r);
                answer.add(r);
            }
        });
        return answer;
    }

    private static SignedPreKeyRecord signed(int id, ECPrivateKey key) {
        ECKeyPair pair = ECKeyPair.generate();
        // The timestamp is the creation time in milliseconds.
        return new SignedPreKeyRecord(id, System.currentTimeMillis(), pair, key.calculateSignature(pair.getPublicKey().serialize()));
    }

    private static KyberPreKeyRecord kyber(int id, ECPrivateKey key) {
        KEMKeyPair pair = KEMKeyPair.generate(KEMKeyType.KYBER_1024);
        return new KyberPreKeyRecord(id, System.currentTimeMillis(), pair, key.calculateSignature(pair.getPublicKey().serialize()));
    }

    /**
     * Draws from 1 to 0xFFFFFF: nextInt(0xFFFFFF) gives 0 to 0xFFFFFE, and adding one moves that
     * range up, so 0 is never returned. The loop retries for as long as taken reports the id as
     * used.
     */
    private static int id(IntPredicate taken) {
        int id;
        do {
            id = 1 + RANDOM.nextInt(0xFFFFFF);
        } while (taken.test(id));
        return id;
    }
}
