package io.pelvilin.equation.internal;

import io.pelvilin.equation.WaveStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;
import java.util.logging.Logger;
import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.ecc.ECKeyPair;
import org.signal.libsignal.protocol.ecc.ECPrivateKey;
import org.signal.libsignal.protocol.kem.KEMKeyPair;
import org.signal.libsignal.protocol.kem.KEMKeyType;
import org.signal.libsignal.protocol.state.KyberPreKeyRecord;
import org.signal.libsignal.protocol.state.PreKeyRecord;
import org.signal.libsignal.protocol.state.SignedPreKeyRecord;

/** Creates identity keys and prekeys; the instance methods also store what they create in the given WaveStore. */
public class KeyUtil {

    private static final Logger LOG = Logger.getLogger(KeyUtil.class.getName());
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int MAX_ID = 0xFFFFFF;

    private final WaveStore store;

    public KeyUtil(WaveStore store) {
        this.store = store;
    }

    public static IdentityKeyPair generateIdentityKeyPair() {
        return IdentityKeyPair.generate();
    }

    public static SignedPreKeyRecord generateSignedPreKey(ECPrivateKey identityPrivateKey) {
        return signedPreKey(newId(id -> false), identityPrivateKey);
    }

    public static KyberPreKeyRecord generateKyberPreKey(ECPrivateKey identityPrivateKey) {
        return kyberPreKey(newId(id -> false), identityPrivateKey);
    }

    public SignedPreKeyRecord generateSignedPreKey(IdentityKeyPair identityKeyPair, boolean store) throws InvalidKeyException {
        SignedPreKeyRecord record = signedPreKey(newId(this.store::containsSignedPreKey), identityKeyPair.getPrivateKey());
        if (!identityKeyPair.getPublicKey().getPublicKey().verifySignature(record.getKeyPair().getPublicKey().serialize(), record.getSignature())) {
            throw new InvalidKeyException("signed prekey signature does not verify");
        }
        if (store) {
            this.store.storeSignedPreKey(record.getId(), record);
        }
        return record;
    }

    public List<PreKeyRecord> generatePreKeys(int count) {
        List<PreKeyRecord> answer = new ArrayList<>(count);
        store.inTransaction(() -> {
            for (int i = 0; i < count; i++) {
                PreKeyRecord record = new PreKeyRecord(newId(store::containsPreKey), ECKeyPair.generate());
                store.storePreKey(record.getId(), record);
                answer.add(record);
            }
        });
        LOG.info("Generated " + count + " one-time prekeys");
        return answer;
    }

    public KyberPreKeyRecord generateAndStoreKyberPreKey(ECPrivateKey identityPrivateKey) {
        KyberPreKeyRecord record = kyberPreKey(newId(store::containsKyberPreKey), identityPrivateKey);
        store.storeLastResortKyberPreKey(record.getId(), record);
        return record;
    }

    public List<KyberPreKeyRecord> generateAndStoreKyberPreKeys(ECPrivateKey identityPrivateKey, int count) {
        List<KyberPreKeyRecord> answer = new ArrayList<>(count);
        store.inTransaction(() -> {
            for (int i = 0; i < count; i++) {
                KyberPreKeyRecord record = kyberPreKey(newId(store::containsKyberPreKey), identityPrivateKey);
                store.storeKyberPreKey(record.getId(), record);
                answer.add(record);
            }
        });
        return answer;
    }

    private static SignedPreKeyRecord signedPreKey(int id, ECPrivateKey identityPrivateKey) {
        ECKeyPair keyPair = ECKeyPair.generate();
        byte[] signature = identityPrivateKey.calculateSignature(keyPair.getPublicKey().serialize());
        return new SignedPreKeyRecord(id, System.currentTimeMillis(), keyPair, signature);
    }

    private static KyberPreKeyRecord kyberPreKey(int id, ECPrivateKey identityPrivateKey) {
        KEMKeyPair keyPair = KEMKeyPair.generate(KEMKeyType.KYBER_1024);
        byte[] signature = identityPrivateKey.calculateSignature(keyPair.getPublicKey().serialize());
        return new KyberPreKeyRecord(id, System.currentTimeMillis(), keyPair, signature);
    }

    private static int newId(IntPredicate taken) {
        int id;
        do {
            id = 1 + RANDOM.nextInt(MAX_ID);
        } while (taken.test(id));
        return id;
    }
}
